package com.zentevo.framework;

import com.zentevo.data.MultiData;

/**
 * A configuration element with children, as read from the configuration file.
 */
public class Configurator extends MultiData
{
}
