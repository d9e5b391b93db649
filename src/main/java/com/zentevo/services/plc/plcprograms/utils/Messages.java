package com.zentevo.services.plc.plcprograms.utils;

/**
 * Messages of a class: the key "SimpleClassName.key" of messages.properties; a missing key gives
 * "!key!".
 */
public class Messages
{
	private static final java.util.ResourceBundle BUNDLE = java.util.ResourceBundle.getBundle(Messages.class.getPackage().getName() + ".messages");

	public static String getString(Class owner, String key)
	{
		String fullKey = owner.getSimpleName() + '.' + key;
		return BUNDLE.containsKey(fullKey) ? BUNDLE.getString(fullKey) : '!' + fullKey + '!';
	}
}
