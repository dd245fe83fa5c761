package com.norvivex.flex.features.emc.entities;

import java.util.List;

public interface ICustomField {
    int getId();
    String getName();
    String getValue();
    List<String> getValues();
    boolean isMultiple();
    void setName(String name);
    void setValue(String value);
    void setValues(List<String> values);

    String SIGNATURE_NAME = "grut_signature_name";
    String IN_PROGRESS_FROM_NAME = "grut_in_progress_from";
    String GPS_NAME = "GPS";
}
