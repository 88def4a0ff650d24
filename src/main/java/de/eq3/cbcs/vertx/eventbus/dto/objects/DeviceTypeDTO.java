/*
 * Describes a device type: label, numeric id, manufacturer code, updatable flag and parent type.
 * It is stored as a nested JSON object, so its keys are short names without the "device." prefix.
 * init fills every field with defaults for missing keys, and toJson writes all five back.
 */
package de.eq3.cbcs.vertx.eventbus.dto.objects;

import de.eq3.cbcs.vertx.eventbus.dto.AbstractDataTransferObject;

import org.vertx.java.core.json.JsonObject;

/**
 * This class represents a device type as business object.
 * 
 */
public class DeviceTypeDTO extends AbstractDataTransferObject
{
    /**
     * These key constants are shared by init and toJson, so reading and writing always use the
     * same names.
     */
    private static final String DEVICE_TYPE_UPDATABLE = "updatable";
    private static final String DEVICE_TYPE_MANUFACTURER_CODE = "manufacturer_code";
    private static final String DEVICE_TYPE_ID = "id";
    private static final String DEVICE_TYPE_LABEL = "label";
    private static final String DEVICE_TYPE_PARENT_TYPE = "parentType";

    private String label;
    private int id;
    private int manufacturerCode;
    private boolean updatable;
    private String parentType;

    public DeviceTypeDTO()
    {
    }

    public DeviceTypeDTO(final String label, final int id, final int manufacturerCode, final boolean updatable, final String parentType)
    {
        this.label = label;
        this.id = id;
        this.manufacturerCode = manufacturerCode;
        this.updatable = updatable;
        this.parentType = parentType;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(final String label)
    {
        this.label = label;
    }

    public int getId()
    {
        return id;
    }

    public void setId(final int id)
    {
        this.id = id;
    }

    public int getManufacturerCode()
    {
        return manufacturerCode;
    }

    public void setManufacturerCode(final int manufacturerCode)
    {
        this.manufacturerCode = manufacturerCode;
    }

    public boolean isUpdatable()
    {
        return updatable;
    }

    public void setUpdatable(final boolean updatable)
    {
        this.updatable = updatable;
    }

    public String getParentType()
    {
        return parentType;
    }

    public void setParentType(final String parentType)
    {
        this.parentType = parentType;
    }

    @Override
    public void init(final JsonObject json)
    {
        super.init(json);
        label = json.getString(DEVICE_TYPE_LABEL);
        // Missing id and manufacturer code become -1 and a missing updatable flag becomes false,
        // so a present but empty type object reads as id -1.
        id = json.getInteger(DEVICE_TYPE_ID, -1);
        manufacturerCode = json.getInteger(DEVICE_TYPE_MANUFACTURER_CODE, -1);
        updatable = json.getBoolean(DEVICE_TYPE_UPDATABLE, false);
        parentType = json.getString(DEVICE_TYPE_PARENT_TYPE);
    }

    @Override
    public JsonObject toJson()
    {
        final JsonObject jsonObject = super.toJson();
        jsonObject.putString(DEVICE_TYPE_LABEL, label);
        jsonObject.putNumber(DEVICE_TYPE_ID, id);
        jsonObject.putNumber(DEVICE_TYPE_MANUFACTURER_CODE, manufacturerCode);
        jsonObject.putBoolean(DEVICE_TYPE_UPDATABLE, updatable);
        jsonObject.putString(DEVICE_TYPE_PARENT_TYPE, parentType);
        return jsonObject;
    }

    @Override
    public String toString()
    {
        return "DeviceTypeDTO [label=" + label + ", id=" + id + ", manufacturerCode=" + manufacturerCode + ", updatable=" + updatable + "]";
    }

}
