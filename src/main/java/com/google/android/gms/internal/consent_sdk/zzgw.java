/*
 * Defines a message type with two int fields and two string fields. Field zzd records which fields
 * have been set, one bit per field. The static access methods each store one value and set its
 * bit. zzb answers numbered requests from zzqm.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzgw extends zzqm implements zzrr {
    private static final zzgw zzb;
    /**
     * Presence bits: 1 for zze, 2 for zzf, 4 for zzg and 8 for zzh.
     */
    int zzd;
    int zze;
    int zzh;
    String zzf = "";
    String zzg = "";

    static {
        zzgw instance = new zzgw();
        zzb = instance;
        zzqm.zzz(zzgw.class, instance);
    }

    private zzgw() {
    }

    public static zzgv zza() {
        return (zzgv) zzb.zzp();
    }

    static void access$6300(zzgw message, String value) {
        // getClass() throws NullPointerException on null, so a null string never reaches the field
        // or sets its bit.
        value.getClass();
        message.zzd |= 4;
        message.zzg = value;
    }

    static void access$7200(zzgw message, String value) {
        value.getClass();
        message.zzd |= 2;
        message.zzf = value;
    }

    @Override // com.google.android.gms.internal.consent_sdk.zzqm
    protected final Object zzb(int i, Object obj, Object obj2) {
        // Request codes are shifted down by one, so i = 4 gives i2 = 3 and a new empty instance.
        // An unlisted code such as i = 2 reaches throw null.
        int i2 = i - 1;
        if (i2 == 0) {
            return (byte) 1;
        }
        if (i2 == 2) {
            Object[] objArr = {"", "", "", "", ""};
            return zzw(zzb, "", objArr);
        }
        if (i2 == 3) {
            return new zzgw();
        }
        if (i2 != 4) {
            if (i2 != 5) {
                throw null;
            }
            return zzb;
        }
        return new zzgv(null);
    }

    static zzgw zzc() {
        return zzb;
    }

    static void access$7800(zzgw message, int value) {
        message.zzd |= 8;
        message.zzh = value;
    }

    // The argument is ignored; the field is always set to 1.
    static void access$13300(zzgw message, int i) {
        message.zze = 1;
        message.zzd |= 1;
    }
}
