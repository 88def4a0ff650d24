/*
 * Fills a caller-supplied map with link configuration parameter descriptions, keyed by parameter
 * name plus a variant label ("default" or "climate"). The public entry point calls one private
 * builder per parameter family. Each builder picks the parameter name and the indexByte from its
 * boolean flags, then wraps them in a ConfigurationParameter. Every parameter gets read and write
 * access and a type converter that maps its logical type onto an integer physical type. Each
 * parameter exists in a short-press and a long-press form, and the two forms differ only in name
 * and in the 0x80 bit of indexByte.
 */
package de.eq3.cbcs.devicedescription.channelspecification.configparameter;

import de.eq3.cbcs.devicedescription.ConfigurationParameter;
import de.eq3.cbcs.devicedescription.IOOperations;
import de.eq3.cbcs.devicedescription.LogicalType;
import de.eq3.cbcs.devicedescription.PhysicalType;
import de.eq3.cbcs.devicedescription.channelspecification.ParameterMapKey;
import de.eq3.cbcs.devicedescription.typeconversion.NoSuchTypeConverterException;
import de.eq3.cbcs.devicedescription.typeconversion.converter.BoolToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.DoubleToSignedInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.IntegerToInteger;
import de.eq3.cbcs.devicedescription.typeconversion.converter.StringEnumToInteger;

import java.util.HashMap;

/**
 * Has no state; all members are static, so the only shared data is the map passed into
 * fillParameterList.
 */
public class LinkConfigurationParameterFactory {

    /**
     * Adds one entry per name and variant and builds nothing lazily. If the map already holds a
     * key equal to one put here, put replaces the earlier value. Any NoSuchTypeConverterException
     * from a builder is passed on to the caller, and the map keeps whatever entries were put
     * before the failure.
     */
    public static void fillParameterList(HashMap<ParameterMapKey, ConfigurationParameter> configurationParameterList)
            throws NoSuchTypeConverterException {
        // The same CT name array is shared by all eight CT parameters. The number passed with it
        // is an index into the array, not a raw value, so 0 picks the first name.
        String[] enumStringsCT = LinkConditionType.getNames();
        // The first boolean of createCtOff and createCtOn is the delay flag and the second is the
        // long-press flag, so (true, false) gives SHORT_CT_OFFDELAY.
        configurationParameterList.put(new ParameterMapKey("SHORT_CT_OFFDELAY", "default"),
                createCtOff(true, false, enumStringsCT, 0));
        configurationParameterList.put(new ParameterMapKey("LONG_CT_OFFDELAY", "default"),
                createCtOff(true, true, enumStringsCT, 0));
        configurationParameterList.put(new ParameterMapKey("SHORT_CT_ONDELAY", "default"),
                createCtOn(true, false, enumStringsCT, 0));
        configurationParameterList.put(new ParameterMapKey("LONG_CT_ONDELAY", "default"),
                createCtOn(true, true, enumStringsCT, 0));
        configurationParameterList.put(new ParameterMapKey("SHORT_CT_OFF", "default"),
                createCtOff(false, false, enumStringsCT, 0));
        configurationParameterList.put(new ParameterMapKey("LONG_CT_OFF", "default"),
                createCtOff(false, true, enumStringsCT, 0));
        configurationParameterList.put(new ParameterMapKey("SHORT_CT_ON", "default"),
                createCtOn(false, false, enumStringsCT, 0));
        configurationParameterList.put(new ParameterMapKey("LONG_CT_ON", "default"),
                createCtOn(false, true, enumStringsCT, 0));

        // The first flag selects the high threshold (byte 5) over the low one (byte 4). Defaults
        // are plain integers, 50 for LO and 150 for HI.
        configurationParameterList.put(new ParameterMapKey("SHORT_COND_VALUE_LO", "default"),
                createConditionValue(false, false, 50));
        configurationParameterList.put(new ParameterMapKey("LONG_COND_VALUE_LO", "default"),
                createConditionValue(false, true, 50));
        configurationParameterList.put(new ParameterMapKey("SHORT_COND_VALUE_HI", "default"),
                createConditionValue(true, false, 150));
        configurationParameterList.put(new ParameterMapKey("LONG_COND_VALUE_HI", "default"),
                createConditionValue(true, true, 150));

        // Flags for createTimeBase and createTimeFactor are ordered off, delay, longPress. For
        // example (true, true, false) builds SHORT_OFFDELAY_TIME_BASE at byte 8.
        String[] enumStringsTimeBase = LinkTimeBase.getNames();
        // The "climate" entries share the parameter name and indexByte of their "default"
        // counterparts. Only the default differs: time base index 0 here against index 7 under
        // "default", and factor 0 against 31.
        configurationParameterList.put(new ParameterMapKey("SHORT_ON_TIME_BASE", "climate"),
                createTimeBase(false, false, false, enumStringsTimeBase, 0));
        configurationParameterList.put(new ParameterMapKey("LONG_ON_TIME_BASE", "climate"),
                createTimeBase(false, false, true, enumStringsTimeBase, 0));
        // Index 7 requires LinkTimeBase.getNames() to return at least eight names, or the builder
        // throws ArrayIndexOutOfBoundsException.
        configurationParameterList.put(new ParameterMapKey("SHORT_ON_TIME_BASE", "default"),
                createTimeBase(false, false, false, enumStringsTimeBase, 7));
        configurationParameterList.put(new ParameterMapKey("LONG_ON_TIME_BASE", "default"),
                createTimeBase(false, false, true, enumStringsTimeBase, 7));
        configurationParameterList.put(new ParameterMapKey("SHORT_ONDELAY_TIME_BASE", "default"),
                createTimeBase(false, true, false, enumStringsTimeBase, 0));
        configurationParameterList.put(new ParameterMapKey("LONG_ONDELAY_TIME_BASE", "default"),
                createTimeBase(false, true, true, enumStringsTimeBase, 0));
        configurationParameterList.put(new ParameterMapKey("SHORT_OFF_TIME_BASE", "default"),
                createTimeBase(true, false, false, enumStringsTimeBase, 7));
        configurationParameterList.put(new ParameterMapKey("LONG_OFF_TIME_BASE", "default"),
                createTimeBase(true, false, true, enumStringsTimeBase, 7));
        configurationParameterList.put(new ParameterMapKey("SHORT_OFFDELAY_TIME_BASE", "default"),
                createTimeBase(true, true, false, enumStringsTimeBase, 0));
        configurationParameterList.put(new ParameterMapKey("LONG_OFFDELAY_TIME_BASE", "default"),
                createTimeBase(true, true, true, enumStringsTimeBase, 0));

        // Time factors take a literal integer default instead of an enum index. 31 equals the
        // upper limit set in createTimeFactor.
        configurationParameterList.put(new ParameterMapKey("SHORT_ON_TIME_FACTOR", "climate"),
                createTimeFactor(false, false, false, 0));
        configurationParameterList.put(new ParameterMapKey("LONG_ON_TIME_FACTOR", "climate"),
                createTimeFactor(false, false, true, 0));
        configurationParameterList.put(new ParameterMapKey("SHORT_ON_TIME_FACTOR", "default"),
                createTimeFactor(false, false, false, 31));
        configurationParameterList.put(new ParameterMapKey("LONG_ON_TIME_FACTOR", "default"),
                createTimeFactor(false, false, true, 31));
        configurationParameterList.put(new ParameterMapKey("SHORT_ONDELAY_TIME_FACTOR", "default"),
                createTimeFactor(false, true, false, 0));
        configurationParameterList.put(new ParameterMapKey("LONG_ONDELAY_TIME_FACTOR", "default"),
                createTimeFactor(false, true, true, 0));
        configurationParameterList.put(new ParameterMapKey("SHORT_OFF_TIME_FACTOR", "default"),
                createTimeFactor(true, false, false, 31));
        configurationParameterList.put(new ParameterMapKey("LONG_OFF_TIME_FACTOR", "default"),
                createTimeFactor(true, false, true, 31));
        configurationParameterList.put(new ParameterMapKey("SHORT_OFFDELAY_TIME_FACTOR", "default"),
                createTimeFactor(true, true, false, 0));
        configurationParameterList.put(new ParameterMapKey("LONG_OFFDELAY_TIME_FACTOR", "default"),
                createTimeFactor(true, true, true, 0));

        // Unlike CT, the first flag of createTimeMode means "on", so (false, false) builds
        // SHORT_OFF_TIME_MODE.
        String[] enumStringsTimeMode = LinkTimeMode.getNames();
        configurationParameterList.put(new ParameterMapKey("SHORT_ON_TIME_MODE", "default"),
                createTimeMode(true, false, enumStringsTimeMode, 0));
        configurationParameterList.put(new ParameterMapKey("LONG_ON_TIME_MODE", "default"),
                createTimeMode(true, true, enumStringsTimeMode, 0));
        configurationParameterList.put(new ParameterMapKey("SHORT_OFF_TIME_MODE", "default"),
                createTimeMode(false, false, enumStringsTimeMode, 0));
        configurationParameterList.put(new ParameterMapKey("LONG_OFF_TIME_MODE", "default"),
                createTimeMode(false, true, enumStringsTimeMode, 0));

        // The first argument is longPress and the second is the boolean default, so both entries
        // default to false.
        configurationParameterList.put(new ParameterMapKey("SHORT_MULTIEXECUTE", "default"),
                createMultiexecute(false, false));
        configurationParameterList.put(new ParameterMapKey("LONG_MULTIEXECUTE", "default"),
                createMultiexecute(true, false));

        // Both short and long profile action types default to the name at index 1.
        String[] enumStringsProfileActionType = LinkProfileActionType.getNames();
        configurationParameterList.put(new ParameterMapKey("SHORT_PROFILE_ACTION_TYPE", "default"),
                createProfileActionType(false, enumStringsProfileActionType, 1));
        configurationParameterList.put(new ParameterMapKey("LONG_PROFILE_ACTION_TYPE", "default"),
                createProfileActionType(true, enumStringsProfileActionType, 1));

        // The JT defaults differ per parameter: index 1 for OFF, 4 for ON, 6 for OFFDELAY and 3
        // for ONDELAY. The jump-target name array must therefore hold at least seven names.
        String[] enumStringsJT = LinkJumpTarget.getNames();
        configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFF", "default"),
                createJtOff(false, false, enumStringsJT, 1));
        configurationParameterList.put(new ParameterMapKey("LONG_JT_OFF", "default"),
                createJtOff(false, true, enumStringsJT, 1));

        // createJtOn shares bytes 11 and 12 with createJtOff but passes 0 instead of 4 in the
        // argument after indexByte.
        configurationParameterList.put(new ParameterMapKey("SHORT_JT_ON", "default"),
                createJtOn(false, false, enumStringsJT, 4));
        configurationParameterList.put(new ParameterMapKey("LONG_JT_ON", "default"),
                createJtOn(false, true, enumStringsJT, 4));
        configurationParameterList.put(new ParameterMapKey("SHORT_JT_OFFDELAY", "default"),
                createJtOff(true, false, enumStringsJT, 6));
        configurationParameterList.put(new ParameterMapKey("LONG_JT_OFFDELAY", "default"),
                createJtOff(true, true, enumStringsJT, 6));
        configurationParameterList.put(new ParameterMapKey("SHORT_JT_ONDELAY", "default"),
                createJtOn(true, false, enumStringsJT, 3));
        configurationParameterList.put(new ParameterMapKey("LONG_JT_ONDELAY", "default"),
                createJtOn(true, true, enumStringsJT, 3));

        // The short and long control modes start from different defaults: index 6 for the short
        // form and index 0 for the long form.
        String[] enumStringsControlMode = LinkControlModeRC.getNames();
        configurationParameterList.put(new ParameterMapKey("SHORT_CONTROL_MODE_RC", "default"),
                createControlModeRC(false, enumStringsControlMode, 6));
        configurationParameterList.put(new ParameterMapKey("LONG_CONTROL_MODE_RC", "default"),
                createControlModeRC(true, enumStringsControlMode, 0));
        // Both temperature entries default to 17.0, which lies inside the 5.0 to 30.0 range passed
        // on by createTemperatureRC.
        configurationParameterList.put(new ParameterMapKey("SHORT_TEMPERATURE_RC", "default"),
                createTemperatureRC(false, 17.0));
        configurationParameterList.put(new ParameterMapKey("LONG_TEMPERATURE_RC", "default"),
                createTemperatureRC(true, 17.0));
        // A delta of 0.0 is the middle of the −5.0 to 5.0 range used by createDeltaTemperature.
        configurationParameterList.put(new ParameterMapKey("SHORT_DELTA_TEMPERATURE", "default"),
                createDeltaTemperature(false, 0.0));
        configurationParameterList.put(new ParameterMapKey("LONG_DELTA_TEMPERATURE", "default"),
                createDeltaTemperature(true, 0.0));
    }

    /**
     * Maps the two flags onto one of four names. The low value uses byte 4 and the high value uses
     * byte 5, with 0x80 added for long press. The integer range is fixed at 0 to 255.
     */
    private static ConfigurationParameter createConditionValue(boolean highValue, boolean longPress, Integer defaultValue)
            throws NoSuchTypeConverterException {
        // The compound |= narrows the int result back to byte implicitly, so no cast is needed.
        // The result is the combined READ and WRITE flags wrapped by IOOperations below.
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        // This starting value is used only for the low branch; the high branch overwrites it with
        // 5 before the long-press bit is applied.
        int indexByte = 4;
        String parameterName;

        if (highValue) {
            indexByte = 5;
            if (longPress) {
                parameterName = "LONG_COND_VALUE_HI";
                // 0x80 is 128 and every base index here is below 128, so OR-ing acts as addition.
                // For example, 5 becomes 133 for LONG_COND_VALUE_HI.
                indexByte |= 0x80;
            } else {
                parameterName = "SHORT_COND_VALUE_HI";
            }
        } else {
            if (longPress) {
                parameterName = "LONG_COND_VALUE_LO";
                indexByte |= 0x80;
            } else {
                parameterName = "SHORT_COND_VALUE_LO";
            }
        }

        // Passes defaultValue unchanged, together with 0 and 255 as the limits. The same 3 appears
        // before indexByte in every builder of this class.
        return new ConfigurationParameter(parameterName, LogicalType.INTEGER, PhysicalType.INTEGER,
                new IOOperations(ops), new IntegerToInteger(), 3, indexByte, 0, 1, 0, defaultValue, 0,
                255);
    }

    /**
     * Chooses one of eight names and one of bytes 6 to 9 through nested flag checks. ON uses 7,
     * ONDELAY 6, OFF 9 and OFFDELAY 8, each plus 0x80 for long press. For example, (false, false,
     * true) gives LONG_ON_TIME_BASE at 7 | 0x80 = 135.
     */
    private static ConfigurationParameter createTimeBase(boolean off, boolean delay, boolean longPress, String[] enumStrings,
            int defaultValueIndex) throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        int indexByte;
        String parameterName;

        // Each branch assigns both indexByte and parameterName before the return, which lets the
        // compiler accept these locals as definitely assigned without initializers.
        if (off) {
            if (delay) {
                indexByte = 8;
                if (longPress) {
                    parameterName = "LONG_OFFDELAY_TIME_BASE";
                    indexByte |= 0x80;
                } else {
                    parameterName = "SHORT_OFFDELAY_TIME_BASE";
                }
            } else {
                indexByte = 9;
                if (longPress) {
                    parameterName = "LONG_OFF_TIME_BASE";
                    indexByte |= 0x80;
                } else {
                    parameterName = "SHORT_OFF_TIME_BASE";
                }
            }
        } else {
            if (delay) {
                indexByte = 6;
                if (longPress) {
                    parameterName = "LONG_ONDELAY_TIME_BASE";
                    indexByte |= 0x80;
                } else {
                    parameterName = "SHORT_ONDELAY_TIME_BASE";
                }
            } else {
                indexByte = 7;
                if (longPress) {
                    parameterName = "LONG_ON_TIME_BASE";
                    indexByte |= 0x80;
                } else {
                    parameterName = "SHORT_ON_TIME_BASE";
                }
            }
        }

        // The enum limits are the first and last entries of enumStrings, so the order returned by
        // getNames defines the range. The default is looked up by index; an index outside the
        // array throws before the parameter is built.
        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER,
                new IOOperations(ops), new StringEnumToInteger(enumStrings), 3, indexByte, 5, 0, 3,
                enumStrings[defaultValueIndex], enumStrings[0], enumStrings[enumStrings.length - 1]);
    }

    /**
     * Uses the same name and byte selection as createTimeBase, so each time factor shares its byte
     * with the matching time base. It passes 0, 0, 5 where the base passes 5, 0, 3, and it limits
     * the integer value to 0 to 31.
     */
    private static ConfigurationParameter createTimeFactor(boolean off, boolean delay, boolean longPress, Integer defaultValue)
            throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        int indexByte;
        String parameterName;

        if (off) {
            if (delay) {
                indexByte = 8;
                if (longPress) {
                    parameterName = "LONG_OFFDELAY_TIME_FACTOR";
                    indexByte |= 0x80;
                } else {
                    parameterName = "SHORT_OFFDELAY_TIME_FACTOR";
                }
            } else {
                indexByte = 9;
                if (longPress) {
                    parameterName = "LONG_OFF_TIME_FACTOR";
                    indexByte |= 0x80;
                } else {
                    parameterName = "SHORT_OFF_TIME_FACTOR";
                }
            }
        } else {
            if (delay) {
                indexByte = 6;
                if (longPress) {
                    parameterName = "LONG_ONDELAY_TIME_FACTOR";
                    indexByte |= 0x80;
                } else {
                    parameterName = "SHORT_ONDELAY_TIME_FACTOR";
                }
            } else {
                indexByte = 7;
                if (longPress) {
                    parameterName = "LONG_ON_TIME_FACTOR";
                    indexByte |= 0x80;
                } else {
                    parameterName = "SHORT_ON_TIME_FACTOR";
                }
            }
        }

        // defaultValue is passed through without checking it against the 0 to 31 range.
        return new ConfigurationParameter(parameterName, LogicalType.INTEGER, PhysicalType.INTEGER,
                new IOOperations(ops), new IntegerToInteger(), 3, indexByte, 0, 0, 5, defaultValue, 0, 31);
    }

    /**
     * Uses byte 3 for OFF and byte 2 for OFFDELAY, plus 0x80 for long press. It passes 4 in the
     * argument after indexByte, where createCtOn passes 0 for the same bytes.
     */
    private static ConfigurationParameter createCtOff(boolean delay, boolean longPress, String[] enumStringsCT,
            Integer defaultValueIndex) throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        // This initial 3 survives only on the non-delay path; the delay path replaces it with 2.
        int indexByte = 3;
        String parameterName;

        // Java unboxes the Integer defaultValueIndex when it is used as an array index, so a null
        // argument would throw NullPointerException at the return.
        if (delay) {
            indexByte = 2;
            if (longPress) {
                parameterName = "LONG_CT_OFFDELAY";
                indexByte |= 0x80;
            } else {
                parameterName = "SHORT_CT_OFFDELAY";
            }
        } else {
            if (longPress) {
                parameterName = "LONG_CT_OFF";
                indexByte |= 0x80;
            } else {
                parameterName = "SHORT_CT_OFF";
            }
        }

        // The converter receives the same array that supplies the default and the limits, so those
        // three strings are always names the converter knows.
        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER,
                new IOOperations(ops), new StringEnumToInteger(enumStringsCT), 3, indexByte, 4, 0, 4,
                enumStringsCT[defaultValueIndex], enumStringsCT[0], enumStringsCT[enumStringsCT.length - 1]);
    }

    /**
     * Mirrors createCtOff on the same bytes (3, or 2 for delay) and differs only in the names it
     * assigns and in the 0 after indexByte.
     */
    private static ConfigurationParameter createCtOn(boolean delay, boolean longPress, String[] enumStringsCT,
            Integer defaultValueIndex) throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        int indexByte = 3;
        String parameterName;

        if (delay) {
            indexByte = 2;
            if (longPress) {
                parameterName = "LONG_CT_ONDELAY";
                indexByte |= 0x80;
            } else {
                parameterName = "SHORT_CT_ONDELAY";
            }
        } else {
            if (longPress) {
                parameterName = "LONG_CT_ON";
                indexByte |= 0x80;
            } else {
                parameterName = "SHORT_CT_ON";
            }
        }

        // The limits again come from the array ends. For example, index 0 both selects the default
        // used by fillParameterList and marks the minimum.
        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER,
                new IOOperations(ops), new StringEnumToInteger(enumStringsCT), 3, indexByte, 0, 0, 4,
                enumStringsCT[defaultValueIndex], enumStringsCT[0], enumStringsCT[enumStringsCT.length - 1]);
    }

    /**
     * Both ON and OFF time modes sit in byte 10 (138 for long press). The flag only picks the
     * value passed after indexByte: 7 for ON and 6 for OFF.
     */
    private static ConfigurationParameter createTimeMode(boolean on, boolean longPress, String[] enumStrings,
            int defaultValueIndex) throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        // Unlike the other flag-driven builders, the byte here is fixed. The long-press bit is the
        // only change made to it.
        int indexByte = 10;
        int indexBit;
        String parameterName;

        // indexBit has no initializer, so every branch must set it; both do.
        if (on) {
            indexBit = 7;
            if (longPress) {
                parameterName = "LONG_ON_TIME_MODE";
                indexByte |= 0x80;
            } else {
                parameterName = "SHORT_ON_TIME_MODE";
            }
        } else {
            indexBit = 6;
            if (longPress) {
                parameterName = "LONG_OFF_TIME_MODE";
                indexByte |= 0x80;
            } else {
                parameterName = "SHORT_OFF_TIME_MODE";
            }
        }

        // indexBit fills the argument slot where the other builders pass a fixed number. It is
        // followed by 0 and 1.
        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER,
                new IOOperations(ops), new StringEnumToInteger(enumStrings), 3, indexByte, indexBit, 0, 1,
                enumStrings[defaultValueIndex], enumStrings[0], enumStrings[enumStrings.length - 1]);
    }

    /**
     * Builds a boolean parameter in byte 10, or 138 for long press. BoolToInteger converts it, and
     * the limits are false and true.
     */
    private static ConfigurationParameter createMultiexecute(boolean longPress, Boolean defaultValue)
            throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        int indexByte = 10;
        String parameterName;

        if (longPress) {
            parameterName = "LONG_MULTIEXECUTE";
            indexByte |= 0x80;
        } else {
            parameterName = "SHORT_MULTIEXECUTE";
        }

        // Passes 5, 0, 1 after indexByte, in the same byte that createTimeMode and
        // createProfileActionType use.
        return new ConfigurationParameter(parameterName, LogicalType.BOOLEAN, PhysicalType.INTEGER,
                new IOOperations(ops), new BoolToInteger(), 3, indexByte, 5, 0, 1, defaultValue, false, true);
    }

    /**
     * Puts the profile action type enum in byte 10, or 138 for long press, passing 0, 0, 4 after
     * it. The default and limits come from enumStrings as in the other enum builders.
     */
    private static ConfigurationParameter createProfileActionType(boolean longPress, String[] enumStrings,
            int defaultValueIndex) throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        int indexByte = 10;
        String parameterName;

        if (longPress) {
            parameterName = "LONG_PROFILE_ACTION_TYPE";
            indexByte |= 0x80;
        } else {
            parameterName = "SHORT_PROFILE_ACTION_TYPE";
        }

        // The limits depend on getNames order, as in createTimeBase.
        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER,
                new IOOperations(ops), new StringEnumToInteger(enumStrings), 3, indexByte, 0, 0, 4,
                enumStrings[defaultValueIndex], enumStrings[0], enumStrings[enumStrings.length - 1]);
    }

    /**
     * Uses byte 11 for OFF and byte 12 for OFFDELAY, each plus 0x80 for long press. It passes 4
     * after indexByte, where createJtOn passes 0.
     */
    private static ConfigurationParameter createJtOff(boolean delay, boolean longPress, String[] enumStringsJT,
            Integer defaultValueIndex) throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        // Reassigned to 12 on the delay path, so the starting 11 applies only to OFF itself.
        int indexByte = 11;
        String parameterName;

        if (delay) {
            indexByte = 12;
            if (longPress) {
                parameterName = "LONG_JT_OFFDELAY";
                indexByte |= 0x80;
            } else {
                parameterName = "SHORT_JT_OFFDELAY";
            }
        } else {
            if (longPress) {
                parameterName = "LONG_JT_OFF";
                indexByte |= 0x80;
            } else {
                parameterName = "SHORT_JT_OFF";
            }
        }

        // A defaultValueIndex of 6, as used for OFFDELAY, needs enumStringsJT.length to be at
        // least 7 for the lookup to succeed.
        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER,
                new IOOperations(ops), new StringEnumToInteger(enumStringsJT), 3, indexByte, 4, 0, 4,
                enumStringsJT[defaultValueIndex], enumStringsJT[0], enumStringsJT[enumStringsJT.length - 1]);
    }

    /**
     * Shares bytes 11 and 12 with createJtOff. It sets LONG_JT_ON to 11 | 0x80 = 139 and
     * LONG_JT_ONDELAY to 12 | 0x80 = 140.
     */
    private static ConfigurationParameter createJtOn(boolean delay, boolean longPress, String[] enumStringsJT,
            Integer defaultValueIndex) throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        int indexByte = 11;
        String parameterName;

        if (delay) {
            indexByte = 12;
            if (longPress) {
                parameterName = "LONG_JT_ONDELAY";
                indexByte |= 0x80;
            } else {
                parameterName = "SHORT_JT_ONDELAY";
            }
        } else {
            if (longPress) {
                parameterName = "LONG_JT_ON";
                indexByte |= 0x80;
            } else {
                parameterName = "SHORT_JT_ON";
            }
        }

        // Passes 0, 0, 4 after indexByte and takes the default and limits from enumStringsJT by
        // index.
        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER,
                new IOOperations(ops), new StringEnumToInteger(enumStringsJT), 3, indexByte, 0, 0, 4,
                enumStringsJT[defaultValueIndex], enumStringsJT[0], enumStringsJT[enumStringsJT.length - 1]);
    }

    /**
     * Control mode uses byte 41, or 41 | 0x80 = 169 for long press, and is otherwise built like
     * the other 0, 0, 4 enum parameters.
     */
    private static ConfigurationParameter createControlModeRC(boolean longPress, String[] enumStrings,
            Integer defaultValueIndex) throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        // Byte 41 and the following 42 and 43 sit far above the 2 to 12 used by the other
        // builders. They remain below 0x80, so OR-ing in the long-press bit cannot collide with a
        // base value.
        int indexByte = 41;
        String parameterName;

        if (longPress) {
            parameterName = "LONG_CONTROL_MODE_RC";
            indexByte |= 0x80;
        } else {
            parameterName = "SHORT_CONTROL_MODE_RC";
        }

        // The short form's default index of 6 requires at least seven control mode names.
        return new ConfigurationParameter(parameterName, LogicalType.ENUM, PhysicalType.INTEGER,
                new IOOperations(ops), new StringEnumToInteger(enumStrings), 3, indexByte, 0, 0, 4,
                enumStrings[defaultValueIndex], enumStrings[0], enumStrings[enumStrings.length - 1]);
    }

    /**
     * Chooses only the name and the byte, 42 or 170 for long press. It leaves the rest of the
     * construction to ClimateGeneralConfigurationParameterFactory.createTemperature.
     */
    private static ConfigurationParameter createTemperatureRC(boolean longPress, Double defaultValue)
            throws NoSuchTypeConverterException {
        // No IOOperations value is built here; the access rights are set by createTemperature.
        int indexByte = 42;
        String parameterName;

        if (longPress) {
            parameterName = "LONG_TEMPERATURE_RC";
            indexByte |= 0x80;
        } else {
            parameterName = "SHORT_TEMPERATURE_RC";
        }

        // Passes the fixed range 5.0 to 30.0 and the same 3 used elsewhere, followed by the
        // computed indexByte.
        return ClimateGeneralConfigurationParameterFactory
                .createTemperature(parameterName, defaultValue, 5.0, 30.0, 3, indexByte);
    }

    /**
     * Builds a floating-point parameter stored as an integer in byte 43, or 171 for long press.
     * DoubleToSignedInteger is constructed with 2.0, 0.0 and 5.
     */
    private static ConfigurationParameter createDeltaTemperature(boolean longPress, Double defaultValue)
            throws NoSuchTypeConverterException {
        byte ops = IOOperations.READ;
        ops |= IOOperations.WRITE;
        int indexByte = 43;
        String parameterName;

        if (longPress) {
            parameterName = "LONG_DELTA_TEMPERATURE";
            indexByte |= 0x80;
        } else {
            parameterName = "SHORT_DELTA_TEMPERATURE";
        }

        // The limits are −5.0 and 5.0, and defaultValue is passed on without a range check.
        return new ConfigurationParameter(parameterName, LogicalType.FLOAT, PhysicalType.INTEGER,
                new IOOperations(ops), new DoubleToSignedInteger(2.0, 0.0, 5), 3, indexByte, 0, 0, 5,
                defaultValue, -5.0, 5.0);
    }

}
