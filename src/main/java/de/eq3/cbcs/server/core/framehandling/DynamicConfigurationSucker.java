/*
 * Gathers configuration bytes from successive response frames, grouped by parameter list, tells
 * the caller which list to request next, and once all lists are in, decodes each described
 * parameter into a logical value. The constructor creates an empty buffer for every list number in
 * the description map. addResponseData appends frame entries and returns the next list number or
 * the finished marker. getLogicalValuesFromData reads those buffers, so it needs all lists
 * collected first.
 */
package de.eq3.cbcs.server.core.framehandling;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.typeconversion.ConversionException;
import de.eq3.cbcs.devicedescription.typeconversion.ITypeConverter;
import de.eq3.cbcs.protocol.hmip.application.configuration.ConfigurationData;
import de.eq3.cbcs.protocol.hmip.application.configuration.ResponseConfigurationDataFrame;
import de.eq3.cbcs.server.core.devicedescriptions.DeviceChannelConfigurationMapKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.SortedMap;
import java.util.TreeMap;

public class DynamicConfigurationSucker
{
    /**
     * Returned by addResponseData when no list number higher than the current one remains.
     */
    public static final byte FINISHED_PARAMETERLIST_NUMBER = (byte) 0xFF;
    
    private final DeviceChannelConfigurationMapKey key;
    private final SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists;
    /**
     * Holds the same keys as parameterLists, kept in ascending order by the TreeMap.
     */
    private final SortedMap<Integer, ArrayList<ConfigurationData>> parameterListsData;

    /**
     * 
     * @param key
     * @param parameterLists
     */
    public DynamicConfigurationSucker(DeviceChannelConfigurationMapKey key, SortedMap<Integer, HashMap<String, ConfigurationParameter>> parameterLists)
    {
        this.key = key;
        this.parameterLists = parameterLists;
        
        this.parameterListsData = new TreeMap<Integer, ArrayList<ConfigurationData>>();
        
        for(Integer listNumber : this.parameterLists.keySet())
        {
            parameterListsData.put(listNumber, new ArrayList<ConfigurationData>());
        }
    }

    public DeviceChannelConfigurationMapKey getKey()
    {
        return this.key;
    }
    
    public byte addResponseData(ResponseConfigurationDataFrame configurationFrame)
    {
        // Masking reads the list number as unsigned 0 to 255, so it matches the integer keys in
        // the maps.
        Integer parameterListNumber = configurationFrame.getParameterListNumber() & 0xFF;
        
        ArrayList<ConfigurationData> parameterListData = parameterListsData.get(parameterListNumber);
        
        for(ConfigurationData configurationData : configurationFrame.getConfigurationParameters())
        {
            parameterListData.add(configurationData);
        }
        
        // While the frame reports more data, the same list number is returned so that list is
        // requested again.
        if(!configurationFrame.isEndReached())
        {
            return parameterListNumber.byteValue();
        }
        
        // The sorted key set iterates in ascending order, so the first key above the current one
        // is the next list; with keys 0, 1 and 3, finishing list 1 returns 3.
        for(Integer listNumber : parameterLists.keySet())
        {
            if(listNumber.intValue() > parameterListNumber.intValue())
            {
                return listNumber.byteValue();
            }
        }
        
        return(FINISHED_PARAMETERLIST_NUMBER);
    }
    
    public HashMap<String, Object> getLogicalValuesFromData() throws ConversionException
    {
        HashMap<String, Object> logicalParameters = new HashMap<String, Object>();
        
        for(Integer parameterListNumber : parameterLists.keySet())
        {
            HashMap<String, ConfigurationParameter> parameters = parameterLists.get(parameterListNumber);
            ArrayList<ConfigurationData> parameterListData = parameterListsData.get(parameterListNumber);
            
            for(String parameterKey : parameters.keySet())
            {
                ConfigurationParameter parameter = parameters.get(parameterKey);
                ITypeConverter converter = parameter.getTypeConverter();
                
                int numberOfBytes = parameter.getLengthByte();
                
                // A bit offset or bit length adds one byte, and a bit field crossing a byte
                // boundary adds another; lengthByte 0, indexBit 6 and lengthBit 4 give 6+4=10>8,
                // so 2 bytes.
                if(parameter.getLengthBit() != 0 || parameter.getIndexBit() != 0)
                {
                    numberOfBytes++;
                }
                
                if(parameter.getLengthBit() + parameter.getIndexBit() > 8)
                {
                    numberOfBytes++;
                }
                
                byte[] parameterData = new byte[numberOfBytes];
                
                for(ConfigurationData singleData : parameterListData)
                {
                    // Only entries inside the parameter's byte window are copied, at their offset
                    // from indexByte; positions with no entry stay zero.
                    if(singleData.getIndex() >= parameter.getIndexByte() && singleData.getIndex() < parameter.getIndexByte() + numberOfBytes)
                    {
                        parameterData[singleData.getIndex() - parameter.getIndexByte()] = singleData.getValue();
                    }
                }
                
                // The raw bytes are first shifted into place for the parameter's bit position, and
                // only then passed to the type converter.
                parameterData = parameter.shiftPhysicalToLogical(parameterData);
                
                Object value = converter.convertPhysicalToLogical(parameterData);
                
                logicalParameters.put(parameterKey, value);
            }
        }
        
        return(logicalParameters);
    }

}
