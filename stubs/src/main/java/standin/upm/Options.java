// Stand-in UPM: makes UPM's Option values (some / none).
package standin.upm;

import com.atlassian.upm.api.util.Option;

public final class Options {
    private Options() { }

    public static <A> Option<A> some(A value) { return new Option<A>(true, value) { }; }

    public static <A> Option<A> none() { return new Option<A>(false, null) { }; }

    public static <A> Option<A> option(A value) { return value == null ? none() : some(value); }
}
