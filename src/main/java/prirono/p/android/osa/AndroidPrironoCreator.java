package prirono.p.android.osa;

import prirono.osa2.PrironoSystem;
import prirono.osa2.listeners.PrironoLauncher;
import prirono.client.android.OctoLogMessageReceiver;

public final class AndroidPrironoCreator {
        /**
         * Static entry point that passes all four arguments unchanged to
         * PrironoCreatorHelper.create.
         */
        public static PrironoSystem create(PrironoLauncher launcher, OctoLogMessageReceiver logger, Runnable callback, String logicname) {
                return PrironoCreatorHelper.create(launcher, logger, callback, logicname);
        }
}
