/*
 * An empty serializable type with no fields or behaviour of its own.
 */
package com.selvovex.legend.model;

import java.io.Serializable;

public class ManufacturingTest implements Serializable {
}
