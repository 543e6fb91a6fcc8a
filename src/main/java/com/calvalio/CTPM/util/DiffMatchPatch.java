package com.calvalio.CTPM.util;

import java.util.LinkedList;

/**
 * Character diff of two texts, worked out by the diff-match-patch library and handed back in this
 * package's own Diff and Operation types.
 */
public class DiffMatchPatch {
    private final org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch engine =
            new org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch();

    public DiffMatchPatch() {
    }

    /**
     * The edits that turn text1 into text2, in order; joining the EQUAL and DELETE texts gives
     * text1 and joining the EQUAL and INSERT texts gives text2.
     */
    public LinkedList<Diff> diff(String text1, String text2) {
        LinkedList<Diff> diffs = new LinkedList<>();
        for (org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch.Diff d : engine.diffMain(text1, text2)) {
            // The library's operation is mapped by name, so valueOf throws
            // IllegalArgumentException if the two enums ever differ.
            diffs.add(new Diff(Operation.valueOf(d.operation.name()), d.text));
        }
        return diffs;
    }

    /**
     * Names must match the library's operation constants one for one, since diff converts by name.
     */
    public enum Operation {
        DELETE, INSERT, EQUAL
    }

    /**
     * One edit: text deleted, inserted or kept.
     */
    public static class Diff {
        public Operation operation;
        public String text;

        public Diff(Operation operation, String text) {
            this.operation = operation;
            this.text = text;
        }
    }
}
