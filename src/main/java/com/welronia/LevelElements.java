/*
 * Names of the two XML tags GameCore matches, compared by constant name.
 */
package com.welronia;

public enum LevelElements {
	LEVELS, LEVEL
};
