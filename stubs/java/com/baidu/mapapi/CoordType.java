// Stand-in for the Baidu map SDK's CoordType: the coordinate systems an app may declare.
package com.baidu.mapapi;

public enum CoordType {
    GCJ02
}
