-- The two base tables of the report tools. Report and item tables are the user's own.
create table ry_report (
    id bigint primary key,
    version integer
);

create table ry_report_itembase (
    id bigint primary key,
    version integer,
    fk_ry_report bigint references ry_report (id)
);
