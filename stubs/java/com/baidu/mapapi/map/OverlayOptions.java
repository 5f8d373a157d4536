/*
 * Stand-in for the Baidu map SDK (a renderer; the map is never drawn here): the common type of
 * the overlay holders.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
