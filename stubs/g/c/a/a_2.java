/*
 * Stand-in for the XML reader interface of the original build, under its minified names: a pull
 * parser (see g.b.a.a_2).
 */
package g.c.a;

import java.io.InputStream;

public interface a_2 {
    /** Sets the input. */
    void a(InputStream is, String encoding) throws Exception;

    /** Moves to the next tag or non-blank text and returns its event type. */
    int d();

    /** The event type: 2 a start tag, 3 an end tag. */
    int h();

    /** The tag's name. */
    String a();

    /** The number of attributes. */
    int f();

    /** An attribute's name. */
    String a(int index);

    /** An attribute's value. */
    String b(int index);

    /** The text of the element whose start tag is current, ending on its end tag. */
    String g();
}
