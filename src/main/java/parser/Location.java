package parser;

/**
 * Where an XML pull parser stands in its input, for the messages of its exceptions.
 */
public interface Location {

    String getPositionDescription();

    int getLine();

    int getColumn();
}
