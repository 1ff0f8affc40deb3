/*
 * Base for objects that label a place in text: toString shows getLabel2, getSource returns the
 * object itself, and by default withOffset and nextLine return the same object unless a subclass
 * overrides them.
 */
package prirono.util;

import java.io.File;

public abstract class TextSource implements Labeled{
    @Override
    public final String toString(){
        return getLabel2();
    }

    @Override
    public final TextSource getSource(){
        return this;
    }

    public File getFile(){
        return null;
    }

    public TextSource withOffset(int deltaOffset){
      return this;
    }

    public TextSource nextLine() {
        return withOffset(1);
    }
}
