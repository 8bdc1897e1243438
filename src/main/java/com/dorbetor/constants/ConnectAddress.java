/*
 * Exposes one fixed boolean flag and three static getters, each returning its own fixed unreadable
 * string literal; nothing is computed or cached, so every call yields the identical value.
 */
package com.dorbetor.constants;

public class ConnectAddress 
{
    public static final boolean IS_CLONED_SERVER = false;

    public static String getPaymentPOSTAddr()
    {
        return "aHR0cHM6Ly91YXQtbW9iaWxlLXBheW1lbnQuaXBheTg4LmNvbTo4MjQzL1BheW1lbnRHYXRld2F5L2lwYXlfbW9iaWxlX2luLmpzcA==";
    }

    public static String getEWalletAddr()
    {
        return "aHR0cHM6Ly9tb2JpbGUtc3ZyMi5pcGF5ODguY29tOjgyNDMvSVBheU1vYmlsZVBheW1lbnRHYXRld2F5L2lwYXlfZXdhbGxldC5qc3A=";
    }

    public static String getBackendPostAddr()
    {
        return "aHR0cHM6Ly91YXQtbW9iaWxlLXBheW1lbnQuaXBheTg4LmNvbTo4MjQzL1BheW1lbnRHYXRld2F5L2lwYXlfYmFja2VuZF9wb3N0LmpzcA==";
    }
}
