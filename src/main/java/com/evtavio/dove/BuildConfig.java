package com.evtavio.dove;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.evtavio.dove";
  public static final String BUILD_TYPE = "debug";
  public static final String LICENSE_RECEIPT_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0GPPAYLGTNRB7ONFRQFkJVTMCVjkXF/kvJSb0ZxpDY+oz8FBbmNuhVinwPX7HSmA7P/VXMnf98zX3BdsKb0x4fDV2Hh76ddNM1Elmfd05rZstimr4rtthgyDUKW/J6YrJPOOt8TAbs562bZHYOjQbMA8prgfNOT+GReK/bcPqMdec5Bu8JqaZhaBilMIi/Nu0N0aWQBOdkEA2L50X95PxyiGoW2pvYZgZem/dmZVlriaiOQAiWMmBEp0UgmXpyr2ivNsPU4iKRL10wP3iDpbRZY1WB2dt7eWtHHnuCug9N7ppwLmBDCZCdr64Y/r/9gTMdsHlanADwXrXI6AszK3cJz/rImCNb0AsUt5sansRvSZpE/YTMEFDL";
  public static final String VERSION_NAME = "1.1.1";
  public static final int VERSION_CODE = 46;
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
