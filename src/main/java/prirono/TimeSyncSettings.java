package prirono;

/**
 * Time-synchronisation settings registered under the name "octotime" on the program's network
 * queue. Each is created from its name and a default passed to createClock.
 */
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
        // Registered with the program before any setting is created.
        program.attach(this);
        this.rttSetting = createClock("getterRtt", 4294967332L);
        this.offsetSetting = createClock("getterOffset", 36L);
        this.offsetOsSetting = createClock("getterOffsetOs", 36L);
        this.marginBeforeSetting = createClock("marginBefore", 4294967332L);
        this.marginAfterSetting = createClock("marginAfter", 4294967332L);
        this.errorSetting = createClock("error", 4294967332L);
        this.errorRampSetting = createClock("errorRamp", 4294967332L);
        this.useOsTimeSetting = createClock("useOStime", 0L);
        this.ratePpmSetting = createClock("ratePpm", 164L);
        this.estimateCountSetting = createClock("estimateCount", 0L);
        this.estimateIntervalSetting = createClock("estimateInterval", 36L);
        this.estimateTtlSetting = createClock("estimateTtl", 36L);
        // estimateMethod is the only setting built as a MessageSlot rather than a Clock.
        this.estimateMethodSetting = createSlot("estimateMethod", 0L);
        this.stampServerSetting = createClock("stampServer", 224L);
        this.stampOsSetting = createClock("stampOS", 224L);
    }
}
