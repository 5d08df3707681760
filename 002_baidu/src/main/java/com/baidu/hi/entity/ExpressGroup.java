package com.baidu.hi.entity;

/**
 * A group of expressions shown as one page set of the expression grid.
 */
public class ExpressGroup {

    public int id;

    public int[] drawableIds;

    public String[] names;

    public String[] fileNames;

    /** prefix of the files named in fileNames */
    public String pathPrefix;

    public boolean hasPath;

    public boolean inAssets;

    public boolean isBuiltIn;

    public boolean isCached;

    public boolean isCustomFace;

    public boolean showDeleteKey;
}
