package com.hp.systinet.spring;

import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Holds the tools' bean factory. use() and release() are counted: the factory is made on the first
 * use() and closed on the last release(), so a later use() makes it anew.
 */
public final class BeanFactoryHelper {

    private static final String CONTEXT = "applicationContext.xml";

    private static ConfigurableApplicationContext context;

    private static int users;

    private BeanFactoryHelper() {
    }

    public static synchronized void use() {
        if (users == 0) {
            context = new ClassPathXmlApplicationContext(CONTEXT);
        }
        users++;
    }

    public static synchronized void release() {
        users--;
        if (users == 0) {
            context.close();
            context = null;
        }
    }

    public static synchronized Object getBean(String name) {
        return context.getBean(name);
    }
}
