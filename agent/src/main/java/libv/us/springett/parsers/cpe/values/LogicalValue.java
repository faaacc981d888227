package libv.us.springett.parsers.cpe.values;

/**
 * Enumeration of logical values allowed in a CPE.
 */
public enum LogicalValue {

    /**
     * Represents the wildcard value matching any other value.
     */
    ANY("*"),
    /**
     * Represents not applicable.
     */
    NA("-");

    /**
     * Single-character form of each value as written in a CPE: "*" for ANY and "-" for NA.
     */
    private final String abbreviation;

    LogicalValue(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    /**
     * Retrieves the abbreviation for this value.
     *
     * @return a string containing the abbreviation
     */
    public String getAbbreviation() {
        return abbreviation;
    }
}
