/* Stand-in for the Zcoup (CloudMobi) ad SDK (an ad service, not rebuilt here): only the members AdController calls. */
package com.zcoup.base.vo;

public class AdsVO {
}
