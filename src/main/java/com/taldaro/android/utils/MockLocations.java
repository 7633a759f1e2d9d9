/*
 * Declares no members; it holds no state and has no behaviour.
 */
package com.taldaro.android.utils;

public class MockLocations {
}
