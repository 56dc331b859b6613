/*
 * Record that ends a successful upgrade; with only the no-arg constructor, its text must come
 * through setData.
 */
package com.selrenor.upgrade;

public class UpgradeFinished extends StreamRecord {
}
