/*
 * Builds an XLogger by wrapping the slf4j Logger that LoggerFactory returns for a name or class
 * name.
 */
package org.slf4j.ext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XLoggerFactory
{
	public XLoggerFactory()
	{
	}

	public static XLogger getXLogger(Class clazz)
	{
		return getXLogger(clazz.getName());
	}

	public static XLogger getXLogger(String name)
	{
		Logger logger = LoggerFactory.getLogger(name);
		return new XLogger(logger);
	}
}
