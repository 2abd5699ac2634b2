/*
 * Declares an empty abstract class that has no fields or methods.
 */
package org.test.flashtest.customview.roundcorner;

public abstract class AbstractRoundCornerHelperThree {
}
