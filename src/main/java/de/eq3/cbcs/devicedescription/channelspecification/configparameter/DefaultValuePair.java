package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

/**
 * Pairs a temperature with the end time up to which it applies.
 */
class DefaultValuePair {
    /**
     * Both fields are assigned only in the constructor and no setter exists, so a pair never
     * changes after it is built.
     */
    private double temperature;
    private int endTime;
    
    /**
     * 
     * @param temperature temperature value
     * @param endTime end time belonging to the temperature
     */
    public DefaultValuePair(double temperature, int endTime) {
        super();
        this.temperature = temperature;
        this.endTime = endTime;
    }
    
    /**
     * 
     * @return temperature value
     */
    public double getTemperature() {
        return this. temperature;
    }
    
    /**
     * 
     * @return end time belonging to the temperature
     */
    public int getEndTime() {
        return this. endTime;
    }
}
