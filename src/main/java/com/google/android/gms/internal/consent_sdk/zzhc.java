/*
 * Defines a message type with four message-typed fields, a string field and a list of strings. The
 * shared default instance is created and registered with zzqm when the class loads. The static
 * access methods store a value and set its bit in zzd, or append to the list. zzb serves zzqm the
 * default instance, a new instance or a zzgu builder.
 */
package com.google.android.gms.internal.consent_sdk;

public final class zzhc extends zzqm implements zzrr {
    private static final zzhc zzb;
    /**
     * Presence bits: 1 for zze, 2 for zzf, 4 for zzg, 8 for zzh and 0x10 for zzi. The list zzj has
     * no bit.
     */
    int zzd;
    zzgy zze;
    zzha zzg;
    zzgw zzh;
    zzgt zzi;
    String zzf = "";
    zzqr zzj = zzqm.zzt();

    static {
        zzhc instance = new zzhc();
        zzb = instance;
        zzqm.zzz(zzhc.class, instance);
    }

    private zzhc() {
    }

    public static zzgu zza() {
        return (zzgu) zzb.zzp();
    }

    static void access$6300(zzhc message, String value) {
        value.getClass();
        zzqr list = message.zzj;
        // Replace the list with a larger mutable copy when it cannot be modified.
        if (!list.zzc()) {
            // The copy gets double the current size as its capacity, so a three-element list is
            // copied with capacity 6.
            message.zzj = list.zzd(list.size() << 1);
        }
        message.zzj.add(value);
    }

    static void access$7200(zzhc message, zzgw value) {
        value.getClass();
        message.zzh = value;
        message.zzd |= 8;
    }

    static void access$7800(zzhc message, zzgy value) {
        value.getClass();
        message.zze = value;
        message.zzd |= 1;
    }

    static void access$13300(zzhc message, zzha value) {
        value.getClass();
        message.zzg = value;
        message.zzd |= 4;
    }

    @Override // com.google.android.gms.internal.consent_sdk.zzqm
    protected final Object zzb(int i, Object obj, Object obj2) {
        // Request code 4 gives i2 = 3 and a new empty instance. Code 5 gives a builder, and code 6
        // gives the default instance.
        int i2 = i - 1;
        if (i2 == 0) {
            return (byte) 1;
        }
        if (i2 == 2) {
            Object[] objArr = {"", "", "", "", "", "", ""};
            return zzw(zzb, "", objArr);
        }
        if (i2 == 3) {
            return new zzhc();
        }
        if (i2 != 4) {
            if (i2 != 5) {
                throw null;
            }
            return zzb;
        }
        return new zzgu(null);
    }

    static zzhc zzc() {
        return zzb;
    }

    /**
     * Unlike the setters above, this one and access$16600 store the value without calling
     * getClass() first.
     */
    static void access$14700(zzhc message, String value) {
        message.zzd |= 2;
        message.zzf = value;
    }

    static void access$16600(zzhc message, zzgt value) {
        message.zzi = value;
        message.zzd |= 0x10;
    }
}
