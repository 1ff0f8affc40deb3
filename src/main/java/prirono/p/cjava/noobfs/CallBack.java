/*
 * Static logging hook that forwards to Log2.log, moving module ahead of messageId.
 */
package prirono.p.cjava.noobfs;

import prirono.Log2;

public final class CallBack {

        public static void log(Object owner, int messageId, String module, String message) {
                Log2.log(owner, module, messageId, message);
        }

}
