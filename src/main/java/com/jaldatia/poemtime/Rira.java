package com.jaldatia.poemtime;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Content URIs of the provider under authority com.jaldatia.provider.Rira, one nested class per
 * path. The class cannot be instantiated.
 */
public final class Rira {

	private Rira() {
	}

	/**
	 * BaseColumns adds the _ID and _COUNT column names to each of these classes.
	 */
	public static final class Poet_header implements BaseColumns {
        // This class cannot be instantiated
        private Poet_header() {

        }

        public static final Uri CONTENT_URI = Uri
            .parse("content://com.jaldatia.provider.Rira/poets");

    }

    public static final class Poet_contents implements BaseColumns {

        // This class cannot be instantiated
        private Poet_contents() {
        }

        public static final Uri CONTENT_URI = Uri
            .parse("content://com.jaldatia.provider.Rira/books");
    }

    public static final class Part_header implements BaseColumns {

        // This class cannot be instantiated
        private Part_header() {
        }

        public static final Uri CONTENT_URI = Uri
            .parse("content://com.jaldatia.provider.Rira/parts");
    }

    public static final class Poem_header implements BaseColumns {

        // This class cannot be instantiated
        private Poem_header() {
        }

        public static final Uri CONTENT_URI = Uri
            .parse("content://com.jaldatia.provider.Rira/poems");
    }

    public static final class Poem_contents implements BaseColumns {

        // This class cannot be instantiated
        private Poem_contents() {
        }
        
        public static final Uri CONTENT_URI = Uri
            .parse("content://com.jaldatia.provider.Rira/verses");
    }

    /**
     * Path for poems joined with their verses.
     */
    public static final class Poem_header_Poem_contents implements BaseColumns {
        private Poem_header_Poem_contents() {
        }

        public static final Uri CONTENT_URI = Uri
            .parse("content://com.jaldatia.provider.Rira/poemsverses");
    }

}
