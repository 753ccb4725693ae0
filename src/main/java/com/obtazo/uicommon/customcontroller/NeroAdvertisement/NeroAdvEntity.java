/*
 * Builds the data for one advertisement card: an image resource, a localized caption, a tap target
 * held in packageName, a layout flag, and two plain labels for the showing app and the promoted
 * one. createNeroAdvertisement maps a UserCase to fixed resources and a target from SharedData,
 * then records the source. NeroAdvView reads these fields to draw each page and to handle a tap on
 * it. UserCase.fromInt turns a stored integer back into a case.
 */
package com.obtazo.uicommon.customcontroller.NeroAdvertisement;

import android.content.Context;

import com.obtazo.commonandroid.R;
import com.obtazo.commonandroid.SharedData;

public class NeroAdvEntity {
    /**
     * Image resource that NeroAdvView sets on the page's ImageView; a constructor sets it and
     * nothing here changes it.
     */
    private int    resID;
    private String description;
    /**
     * Holds either a store package name or, for NERO_STREAM_STICK, the unconverted
     * getNeroStreamStickUrl result. NeroAdvView opens WebActivity when the value starts with its
     * web prefix and otherwise passes it to Utility.openApp.
     */
    private String packageName;
    /**
     * Only the four-argument constructor changes this. In NeroAdvView, true selects the
     * image-right item layout, so the default false gives image-left.
     */
    private boolean isDescriptionAlignLeft = false;
    /**
     * Both labels are public and filled by createNeroAdvertisement after construction, so entities
     * built with a constructor keep them null. NeroAdvView forwards them as the "source" and
     * "target" intent extras.
     */
    public String sourceApp;
    public String targetApp;


    public boolean getIsDescriptionAlignLeft() {
        return isDescriptionAlignLeft;
    }

    public int getResID() {
        return resID;
    }

    public String getDescription() {
        return description;
    }

    public String getPackageName() {
        return packageName;
    }

    public NeroAdvEntity(int resID, String description, String packageName) {
        this.resID = resID;
        this.description = description;
        this.packageName = packageName;
    }

    public NeroAdvEntity(int resID, String description, String packageName, boolean isDescriptionAlignLeft) {
        this.resID = resID;
        this.description = description;
        this.packageName = packageName;
        this.isDescriptionAlignLeft = isDescriptionAlignLeft;
    }

    /**
     * A null source or userCase throws NullPointerException, from replace and from the switch
     * respectively.
     */
    public static NeroAdvEntity createNeroAdvertisement(Context context, UserCase userCase, String source) {
        NeroAdvEntity neroAdvEntity;
        // Only the space character is removed, not tabs or other whitespace. The stripped text
        // goes both to the SharedData helpers and into sourceApp, so "My App" becomes "MyApp" in
        // both places.
        source = source.replace(" ", "");
        switch (userCase) {
            case NSP_PlayToTV: {
                neroAdvEntity = new NeroAdvEntity(R.mipmap.ms_adv_nsp1,
                        context.getString(R.string.common_ad_play_to_tv),
                        SharedData.getPackageNameForGoogleStore(SharedData.getGoogleStoreUrlNsp(source))
                );
                neroAdvEntity.targetApp="NSP";
                break;
            }
            case NSP_PlayToTVFromPC: {
                neroAdvEntity = new NeroAdvEntity(R.mipmap.ms_adv_nsp2,
                        context.getString(R.string.common_ad_play_to_tv_from_pc),
                        SharedData.getPackageNameForGoogleStore(SharedData.getGoogleStoreUrlNsp(source))
                );
                neroAdvEntity.targetApp="NSP";
                break;
            }
            case WiFiTransfer_Consolidate_From_Mobile_Device:
                neroAdvEntity = new NeroAdvEntity(R.mipmap.ms_adv_wifitransfer_ds,
                        context.getString(R.string.common_ad_consolidate_from_mobile_device),
                        SharedData.getPackageNameForGoogleStore(SharedData.getGoogleStoreUrlWifitransfer(source))
                );
                neroAdvEntity.targetApp="WiFiTransfer";
                break;
            case WiFiTransfer_Transfer_To_PC:
                neroAdvEntity = new NeroAdvEntity(R.mipmap.ms_adv_wifitransfer_pc,
                        context.getString(R.string.common_ad_transfer_to_pc),
                        SharedData.getPackageNameForGoogleStore(SharedData.getGoogleStoreUrlWifitransfer(source))
                );
                neroAdvEntity.targetApp="WiFiTransfer";
                break;
            // This is the one case in the switch built with the align flag set, so AirBurn pages
            // use the image-right layout.
            case AirBurn_BurnOnPC:
                neroAdvEntity = new NeroAdvEntity(R.mipmap.ms_adv_airburn,
                        context.getString(R.string.common_ad_burn_on_pc),
                        SharedData.getPackageNameForGoogleStore(SharedData.getGoogleStoreUrlFormatAirburn(source)),
                        true
                );
                neroAdvEntity.targetApp="AirBurn";
                break;
            case BIU_Backup_To_PC:
                neroAdvEntity = new NeroAdvEntity(R.mipmap.ms_adv_biu,
                        context.getString(R.string.common_ad_back_to_pc),
                        SharedData.getPackageNameForGoogleStore(SharedData.getGoogleStoreUrlFormatBiu(source))
                );
                neroAdvEntity.targetApp="BIU";
                break;
            case DriveSpan_Consolidate_All_Your_Devices:
                neroAdvEntity = new NeroAdvEntity(R.mipmap.ms_adv_drivespan,
                        context.getString(R.string.common_ad_consolidate_all_your_devices),
                        SharedData.getPackageNameForGoogleStore(SharedData.getGoogleStoreUrlFormatDrivespan(source))
                );
                neroAdvEntity.targetApp="DriveSpan";
                break;
            // Unlike the other cases, the SharedData result is not converted to a store package
            // name. Whether a tap opens WebActivity therefore depends on this value matching the
            // view's web prefix.
            case NERO_STREAM_STICK:
                 neroAdvEntity = new NeroAdvEntity(R.mipmap.ms_adv_nesfs,
                        context.getString(R.string.make_your_tv_smarter),
                        SharedData.getNeroStreamStickUrl(source)
                );
                neroAdvEntity.targetApp="NSS";
                break;
            case Receiver_Play_to_mobile: {
                neroAdvEntity = new NeroAdvEntity(R.mipmap.ms_adv_receiver,
                        context.getString(R.string.common_ad_play_to_mobile_from_pc),
                        SharedData.getPackageNameForGoogleStore(SharedData.getGoogleStoreUrlReceiver(source))
                );
                neroAdvEntity.targetApp="Receiver";
                break;
            }
            // Reached only by a constant that has no case of its own; every constant listed in
            // UserCase has one. This branch repeats the BIU_Backup_To_PC card.
            default: {
                neroAdvEntity = new NeroAdvEntity(R.mipmap.ms_adv_biu,
                        context.getString(R.string.common_ad_back_to_pc),
                        SharedData.getPackageNameForGoogleStore(SharedData.getGoogleStoreUrlFormatBiu(source))
                );
                neroAdvEntity.targetApp="BIU";
            }
        }
        // Set after the switch so that every branch, including default, records the space-stripped
        // source.
        neroAdvEntity.sourceApp=source;
        return neroAdvEntity;
    }

    public enum UserCase {
        NSP_PlayToTV,
        NSP_PlayToTVFromPC,

        WiFiTransfer_Consolidate_From_Mobile_Device,
        WiFiTransfer_Transfer_To_PC,

        AirBurn_BurnOnPC,

        BIU_Backup_To_PC,

        DriveSpan_Consolidate_All_Your_Devices,

        NERO_STREAM_STICK,

        Receiver_Play_to_mobile;

        /**
         * Values 0 to 8 map to the constants in declaration order, so fromInt(n) equals
         * values()[n] in that range. Any other value, such as -1 or 9, falls back to NSP_PlayToTV
         * instead of throwing. Reordering or inserting constants breaks this match with ordinal().
         */
        public static UserCase fromInt(int value) {
            switch (value) {
                case 0:
                    return NSP_PlayToTV;
                case 1:
                    return NSP_PlayToTVFromPC;
                case 2:
                    return WiFiTransfer_Consolidate_From_Mobile_Device;
                case 3:
                    return WiFiTransfer_Transfer_To_PC;
                case 4:
                    return AirBurn_BurnOnPC;
                case 5:
                    return BIU_Backup_To_PC;
                case 6:
                    return DriveSpan_Consolidate_All_Your_Devices;
                case 7:
                    return NERO_STREAM_STICK;
                case 8:
                    return Receiver_Play_to_mobile;
            }
            return NSP_PlayToTV;
        }
    }
}
