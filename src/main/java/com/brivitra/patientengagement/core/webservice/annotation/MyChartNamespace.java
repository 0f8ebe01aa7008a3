/*
 * Lists fixed namespace options. Each constant holds a suffix string that its constructor sets
 * once and getNameSpaceSuffix returns.
 */
package com.brivitra.patientengagement.core.webservice.annotation;

public enum MyChartNamespace {
    None(""),
    Namespace_2011("_2011"),
    Namespace_2012("_2012"),
    Namespace_2013("_2013"),
    Namespace_2014("_2014"),
    Namespace_2015("_2015"),
    Namespace_2016("_2016"),
    Namespace_2017("_2017"),
    Namespace_2018("_2018");


    /**
     * Set only in the constructor and final, so each constant's suffix never changes.
     */
    private final String _nameSpaceSuffix;

    MyChartNamespace(String nameSpaceSuffix) {
        _nameSpaceSuffix = nameSpaceSuffix;
    }

    public String getNameSpaceSuffix() {
        return _nameSpaceSuffix;
    }
}
