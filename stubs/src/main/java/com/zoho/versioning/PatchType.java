// Stand-in for the maker's versioning library (com.zoho.versioning.PatchType): how a version relates to the installed one.
package com.zoho.versioning;

public enum PatchType { SAME, MAJOR, MINOR, MAINTENANCE, LOWER }
