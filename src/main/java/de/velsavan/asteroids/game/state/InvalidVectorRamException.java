/*
 * A checked exception; the no-argument constructor passes an empty message.
 */
package de.velsavan.asteroids.game.state;

public class InvalidVectorRamException extends Exception
{
    private static final long serialVersionUID = -8201559550072863844L;

    public InvalidVectorRamException()
    {
        this("");
    }

    public InvalidVectorRamException(final String text)
    {
        super(text);
    }
}
