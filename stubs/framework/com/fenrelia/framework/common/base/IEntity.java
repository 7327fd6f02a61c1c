/*
 * Stand-in for the maker's framework (com.fenrelia.framework), which no registry serves: written
 * from this SDK's callers, with only the members that they use.
 */
package com.fenrelia.framework.common.base;

import java.io.Serializable;

/**
 * Marks a data object that travels in an Intent extra.
 */
public interface IEntity extends Serializable {
}
