/*
 * Keeps the application context in a static field when Spring creates this bean, so code Spring
 * does not manage can fetch beans by name and type.
 */
package com.syviren.build.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Looks beans up from code that Spring does not inject.
 */
@Component
public class SpringUtil implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		// Static, set once when the context builds this bean, so getBean works from objects Spring
		// did not create.
		applicationContext = context;
	}

	/**
	 * Throws NullPointerException if called before the context has set the field, and the
	 * context's BeansException when no bean matches name and type.
	 */
	public static <T> T getBean(String name, Class<T> clazz) {
		return applicationContext.getBean(name, clazz);
	}
}
