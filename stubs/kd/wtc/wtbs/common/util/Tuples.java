/* Stand-in for the base service's typed tuples (pairs). */
package kd.wtc.wtbs.common.util;

public final class Tuples {
    private Tuples() {
    }

    public static <A, B> Tuple2<A, B> of(A t1, B t2) {
        return new Tuple2<>(t1, t2);
    }

    public static class Tuple2<A, B> {
        private final A t1;
        private final B t2;

        public Tuple2(A t1, B t2) {
            this.t1 = t1;
            this.t2 = t2;
        }

        public A getT1() { return t1; }
        public B getT2() { return t2; }

        @Override
        public String toString() {
            return "(" + t1 + ", " + t2 + ")";
        }
    }
}
