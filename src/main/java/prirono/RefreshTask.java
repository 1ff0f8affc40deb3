/*
 * If the owner's snapshot shows a new position and has not ended, records that position, logs,
 * sets state11 to Position(0, end) and updates the owner's stats.
 */
package prirono;

public class RefreshTask implements Runnable {

    @Override
    public void run() {
        final PositionSnapshot u = KeepAliveManager.getOwner(owner).snapshot();
        if (!(u.position.equals(KeepAliveManager.getLastPosition(owner)) || u.ended)) {
            KeepAliveManager.setLastPosition(owner, u.position);
            Log2.log((Object) "{%]9Fn", 15, "{%]Zl8");
            owner.state11 = new Position(0L, u.end);
            KeepAliveManager.updateStats(owner, owner.stats);
        }
    }

    RefreshTask(final KeepAliveManager _owner) {
        owner = _owner;
    }

    final KeepAliveManager owner;

}
