package engine.graphics;

// Superclass of GameMath; GameMath keeps all of its helpers itself.
public class Base
{
}
