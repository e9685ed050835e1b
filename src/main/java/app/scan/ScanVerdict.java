/*
 * Immutable result of scanning one installed package. It carries identity and version, file size
 * and three digests, install origin and timestamps, permission lists, an optional matching
 * signature, accessibility, admin and component flags, and the assigned Severity with its reasons.
 * toMap flattens all of this into a string-keyed map and nests the signature hit as its own map.
 * equals, hashCode and toString follow the data-class pattern over every field. toMap, hashCode
 * and toString also treat a packer slot, which is never stored on the object, as null.
 */
package app.scan;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import java.util.ArrayList;
import java.util.Map;

public final class ScanVerdict {

    public final String packageName;
    public final String label;

    public final String versionName;
    /**
     * versionCode and sizeBytes are primitive longs, so toMap stores them in the map as boxed Long
     * values.
     */
    public final long versionCode;
    public final long sizeBytes;

    public final String sha256;
    public final String sha1;
    public final String md5;

    public final String installer;
    public final boolean sideloaded;
    public final boolean systemApp;
    public final long updatedAt;
    public final long firstInstallAt;

    /**
     * These are raw ArrayLists that toMap places into the map as they are. equals compares them
     * element by element in order, so the same permissions listed in a different order make two
     * verdicts unequal.
     */
    public final ArrayList declaredPermissions;
    public final ArrayList dangerPermissions;

    /**
     * Null when no signature matched. In that case toMap writes null under signatureHit, and
     * hashCode counts it as 0.
     */
    public final SignatureEntry signatureHit;

    public final boolean accessibilityEnabled;
    public final boolean deviceAdmin;
    public final int enabledComponents;

    /**
     * toMap reads both name() and label from this, and hashCode calls its hashCode, so it must be
     * non-null for those two methods.
     */
    public final Severity severity;
    /**
     * reasons and reasonsDetail are independent lists, and each is compared in order by equals.
     */
    public final ArrayList reasons;
    public final ArrayList reasonsDetail;

    public ScanVerdict(String packageName, String label, String versionName,
                       long versionCode, long sizeBytes, String sha256, String sha1, String md5,
                       String installer, boolean sideloaded, boolean systemApp,
                       long updatedAt, long firstInstallAt,
                       ArrayList declaredPermissions, ArrayList dangerPermissions,
                       SignatureEntry signatureHit, boolean accessibilityEnabled,
                       boolean deviceAdmin, int enabledComponents,
                       Severity severity, ArrayList reasons, ArrayList reasonsDetail) {
        this.packageName = packageName;
        this.label = label;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.sizeBytes = sizeBytes;
        this.sha256 = sha256;
        this.sha1 = sha1;
        this.md5 = md5;
        this.installer = installer;
        this.sideloaded = sideloaded;
        this.systemApp = systemApp;
        this.updatedAt = updatedAt;
        this.firstInstallAt = firstInstallAt;
        this.declaredPermissions = declaredPermissions;
        this.dangerPermissions = dangerPermissions;
        this.signatureHit = signatureHit;
        this.accessibilityEnabled = accessibilityEnabled;
        this.deviceAdmin = deviceAdmin;
        this.enabledComponents = enabledComponents;
        this.severity = severity;
        this.reasons = reasons;
        this.reasonsDetail = reasonsDetail;
    }

    /**
     * Builds the map in a fixed key order. Kotlin's mapOf over several pairs returns an
     * insertion-ordered map, so the 24 keys come out in the order listed below.
     */
    public final Map toMap() {
        // packer is never assigned, so the packer key always maps to null.
        String packer = null;
        Map signatureMap = null;
        SignatureEntry signatureEntry = this.signatureHit;
        // A hit becomes a five-key nested map whose severity is the enum name, for example "HIGH".
        // With no hit, signatureMap stays null.
        if (signatureEntry != null) {
            Pair[] pairArr = new Pair[5];
            pairArr[0] = new Pair("sha256", signatureEntry.sha256);
            pairArr[1] = new Pair("threatName", signatureEntry.threatName);
            pairArr[2] = new Pair("family", signatureEntry.family);
            pairArr[3] = new Pair("severity", signatureEntry.severity.name());
            pairArr[4] = new Pair("reference", signatureEntry.reference);
            signatureMap = MapsKt.mapOf(pairArr);
        }
        Pair[] pairArr2 = new Pair[24];
        pairArr2[0] = new Pair("packageName", this.packageName);
        pairArr2[1] = new Pair("label", this.label);
        pairArr2[2] = new Pair("versionName", this.versionName);
        pairArr2[3] = new Pair("versionCode", this.versionCode);
        pairArr2[4] = new Pair("sizeBytes", this.sizeBytes);
        pairArr2[5] = new Pair("sha256", this.sha256);
        pairArr2[6] = new Pair("sha1", this.sha1);
        pairArr2[7] = new Pair("md5", this.md5);
        pairArr2[8] = new Pair("installer", this.installer);
        pairArr2[9] = new Pair("sideloaded", this.sideloaded);
        pairArr2[10] = new Pair("systemApp", this.systemApp);
        pairArr2[11] = new Pair("updatedAt", this.updatedAt);
        pairArr2[12] = new Pair("firstInstallAt", this.firstInstallAt);
        pairArr2[13] = new Pair("declaredPermissions", this.declaredPermissions);
        pairArr2[14] = new Pair("dangerPermissions", this.dangerPermissions);
        pairArr2[15] = new Pair("packer", packer);
        pairArr2[16] = new Pair("signatureHit", signatureMap);
        pairArr2[17] = new Pair("accessibilityEnabled", this.accessibilityEnabled);
        pairArr2[18] = new Pair("deviceAdmin", this.deviceAdmin);
        pairArr2[19] = new Pair("enabledComponents", this.enabledComponents);
        // The name gives a stable key such as "CRITICAL", while the next entry gives the display
        // label for the same level.
        pairArr2[20] = new Pair("severity", this.severity.name());
        pairArr2[21] = new Pair("severityLabel", this.severity.label);
        pairArr2[22] = new Pair("reasons", this.reasons);
        pairArr2[23] = new Pair("reasonsDetail", this.reasonsDetail);
        return MapsKt.mapOf(pairArr2);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ScanVerdict)) {
            return false;
        }
        ScanVerdict verdict = (ScanVerdict) obj;
        if (!this.packageName.equals(verdict.packageName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.label, verdict.label)) {
            return false;
        }
        if (!this.versionName.equals(verdict.versionName)) {
            return false;
        }
        if (this.versionCode != verdict.versionCode) {
            return false;
        }
        if (this.sizeBytes != verdict.sizeBytes) {
            return false;
        }
        if (!this.sha256.equals(verdict.sha256)) {
            return false;
        }
        if (!this.sha1.equals(verdict.sha1)) {
            return false;
        }
        if (!this.md5.equals(verdict.md5)) {
            return false;
        }
        if (!this.installer.equals(verdict.installer)) {
            return false;
        }
        if (this.sideloaded != verdict.sideloaded) {
            return false;
        }
        if (this.systemApp != verdict.systemApp) {
            return false;
        }
        if (this.updatedAt != verdict.updatedAt) {
            return false;
        }
        if (this.firstInstallAt != verdict.firstInstallAt) {
            return false;
        }
        if (!this.declaredPermissions.equals(verdict.declaredPermissions)) {
            return false;
        }
        if (!this.dangerPermissions.equals(verdict.dangerPermissions)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.signatureHit, verdict.signatureHit)) {
            return false;
        }
        if (this.accessibilityEnabled != verdict.accessibilityEnabled) {
            return false;
        }
        if (this.deviceAdmin != verdict.deviceAdmin) {
            return false;
        }
        if (this.enabledComponents != verdict.enabledComponents) {
            return false;
        }
        // Enum constants are singletons, so an identity check is enough.
        if (this.severity != verdict.severity) {
            return false;
        }
        if (!this.reasons.equals(verdict.reasons)) {
            return false;
        }
        if (!this.reasonsDetail.equals(verdict.reasonsDetail)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = this.packageName.hashCode();
        int hashCode = this.label.hashCode();
        int hash1 = ((result * 31) + hashCode) * 31;
        hashCode = this.versionName.hashCode();
        int hash2 = ((hash1 + hashCode) * 31) + Long.hashCode(this.versionCode);
        hashCode = Long.hashCode(this.sizeBytes);
        int hash3 = ((hash2 * 31) + hashCode) * 31;
        hashCode = this.sha256.hashCode();
        int hash4 = ((hash3 + hashCode) * 31) + this.sha1.hashCode();
        int hash6 = ((hash4 * 31) + this.md5.hashCode()) * 31;
        hashCode = this.installer.hashCode();
        int hash7 = ((hash6 + hashCode) * 31) + Boolean.hashCode(this.sideloaded);
        int hash8 = ((hash7 * 31) + Boolean.hashCode(this.systemApp)) * 31;
        hashCode = Long.hashCode(this.updatedAt);
        int hash10 = ((hash8 + hashCode) * 31) + Long.hashCode(this.firstInstallAt);
        int hash11 = ((hash10 * 31) + this.declaredPermissions.hashCode()) * 31;
        hashCode = this.dangerPermissions.hashCode();
        // 961 = 31 * 31: the packer slot is always null and contributes 0
        int hash12 = ((hash11 + hashCode) * 961) + 0;
        SignatureEntry sigEntry = this.signatureHit;
        // A missing signature hit contributes 0, matching the null-tolerant signatureHit check in
        // equals.
        hashCode = sigEntry != null ? sigEntry.hashCode() : 0;
        int hash13 = ((hash12 + hashCode) * 31) + Boolean.hashCode(this.accessibilityEnabled);
        int hash14 = (((hash13 * 31) + Boolean.hashCode(this.deviceAdmin)) * 31) + Integer.hashCode(this.enabledComponents);
        // Enum hashCode is identity-based. The overall value is therefore consistent within one
        // process but can differ between runs.
        int hash15 = (((hash14 * 31) + this.severity.hashCode()) * 31) + this.reasons.hashCode();
        hashCode = this.reasonsDetail.hashCode();
        return (hash15 * 31) + hashCode;
    }

    @Override
    public final String toString() {
        String result = "ScanVerdict(packageName=" + this.packageName + ", label=" + this.label
                + ", versionName=" + this.versionName + ", versionCode=" + this.versionCode
                + ", sizeBytes=" + this.sizeBytes + ", sha256=" + this.sha256 + ", sha1=" + this.sha1
                + ", md5=" + this.md5 + ", installer=" + this.installer + ", sideloaded=" + this.sideloaded
                + ", systemApp=" + this.systemApp + ", updatedAt=" + this.updatedAt
                + ", firstInstallAt=" + this.firstInstallAt + ", declaredPermissions=" + this.declaredPermissions
                + ", dangerPermissions=" + this.dangerPermissions + ", packer=null"
                + ", signatureHit=" + this.signatureHit + ", accessibilityEnabled=" + this.accessibilityEnabled
                + ", deviceAdmin=" + this.deviceAdmin + ", enabledComponents=" + this.enabledComponents
                + ", severity=" + this.severity + ", reasons=" + this.reasons + ", reasonsDetail=" + this.reasonsDetail
                + ')';
        return result;
    }
}
