// Stand-in for the outside HTTP library cn.ltbl.lthttp (not obtainable): kinds of request parts.
package cn.ltbl.lthttp;

public enum ParamType {
    TYPE_FILE
}
