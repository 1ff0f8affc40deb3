/*
 * Opens a fixed set of named settings under the "octotime" domain: the constructor builds the task
 * on the program's network queue and attaches it to the program, then opens each setting by name.
 * Each is a Clock except estimateMethod, which resolve returns as a MessageSlot.
 */
package prirono;

public final class TimeSyncSettings extends DelegatingTask {
    final Clock rttSetting;
    final Clock offsetSetting;
    final Clock offsetOsSetting;
    final Clock marginBeforeSetting;
    final Clock marginAfterSetting;
    final Clock errorSetting;
    final Clock errorRampSetting;
    final Clock useOsTimeSetting;
    final Clock ratePpmSetting;
    final Clock estimateCountSetting;
    final Clock estimateIntervalSetting;
    final Clock estimateTtlSetting;
    final MessageSlot estimateMethodSetting;
    final Clock stampServerSetting;
    final Clock stampOsSetting;

    TimeSyncSettings(Program program) {
        super(HostName.EMPTY.withDomain("octotime"), program.getNetworkQueue());
        program.attach(this);
        // The long beside each name is an option word given to open or resolve; 4294967332 equals
        // 36 plus bit 32, and 164 equals 36 plus bit 7.
        this.rttSetting = open("getterRtt", 4294967332L);
        this.offsetSetting = open("getterOffset", 36L);
        this.offsetOsSetting = open("getterOffsetOs", 36L);
        this.marginBeforeSetting = open("marginBefore", 4294967332L);
        this.marginAfterSetting = open("marginAfter", 4294967332L);
        this.errorSetting = open("error", 4294967332L);
        this.errorRampSetting = open("errorRamp", 4294967332L);
        this.useOsTimeSetting = open("useOStime", 0L);
        this.ratePpmSetting = open("ratePpm", 164L);
        this.estimateCountSetting = open("estimateCount", 0L);
        this.estimateIntervalSetting = open("estimateInterval", 36L);
        this.estimateTtlSetting = open("estimateTtl", 36L);
        this.estimateMethodSetting = resolve("estimateMethod", 0L);
        this.stampServerSetting = open("stampServer", 224L);
        this.stampOsSetting = open("stampOS", 224L);
    }
}
