package org.velriren.ee.agent.core.analyzers.http.headers;

/**
 * Has no equals or hashCode, so sets compare instances by identity.
 */
class CachingInstruction {

    String type;
    String name;
    String value;


    /**
     * @return the type
     */
    String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    void setType(String type) {
        this.type = type;
    }

    /**
     * @return the value
     */
    String getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the name
     */
    String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("CachingInstruction [");
        if (type != null) {
            builder.append("type=");
            builder.append(type);
            builder.append(", ");
        }
        if (name != null) {
            builder.append("name=");
            builder.append(name);
            builder.append(", ");
        }
        if (value != null) {
            builder.append("value=");
            builder.append(value);
        }
        builder.append("]");
        return builder.toString();
    }
}
