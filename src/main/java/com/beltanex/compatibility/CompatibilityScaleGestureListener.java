/*
 * Callback contract for scale gestures, receiving the detector that reports the gesture.
 */
package com.beltanex.compatibility;

public interface CompatibilityScaleGestureListener {
	boolean onScale(CompatibilityScaleGestureDetector detector);
}
