/*
 * Maps mode names to fixed integer codes and uses NONE when a name has no match.
 */
package com.solrelio.plugininterfaceslib.interfaces;

public class EAppMode
{
   public final static int NONE = 0;
   public final static int AUDIO = 1;
   public final static int OFFER = 2;
   public final static int DEFAULT_MODE = 3;
   
   public final static String AUDIO_NAME        = "AUDIO";
   public final static String OFFER_NAME        = "OFFER";
   public final static String DEFAULT_MODE_NAME = "DEFAULT_MODE";

   /**
    * Matching is exact and case-sensitive: "OFFER" gives 2, while "offer", an unknown name or null
    * gives NONE (0).
    */
   public static int nameToInt(String name)
   {
       if (name != null)
       {
           if (AUDIO_NAME.compareTo(name) == 0)
           {
               return AUDIO;
           }
           else if (OFFER_NAME.compareTo(name) == 0)
           {
               return OFFER;
           }
           else if (DEFAULT_MODE_NAME.compareTo(name) == 0)
           {
               return DEFAULT_MODE;
           }
       }
       
       return NONE;
   }
}
