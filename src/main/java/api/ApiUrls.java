/*
 * Assembles the full address of every server endpoint the client can call, as string fields joined
 * from a few host roots. Two hosts are used. The API host carries the auth, monitor and app trees,
 * and the portal host, under web/, carries the wechat and alipay trees. Each prefix field ends in
 * a slash and, apart from the roots, is built from a prefix declared above it, so the fields form
 * a tree whose branches share their leading path. Leaf fields append a file-like name, mostly
 * ending in .do, and the class holds values only: it declares no methods and sends no request.
 */
package api;

/**
 * Holds only static String fields. None of them is final, so none is a compile-time constant. Each
 * is computed once, in textual order, when the class is initialized. None can serve as an
 * annotation value or a switch label, and other classes read them at run time instead of inlining
 * them. Each field stores the joined result, so reassigning a root later leaves the fields already
 * derived from it unchanged.
 */
public final class ApiUrls {
    /**
     * Root of the auth tree on the API host. It feeds only authUserAppUrl, whose fhm branch
     * carries the login endpoints.
     */
    public static String authUserUrl = "https://api.example/" + "auth/user/";
    /**
     * Root of the user-scoped app tree on the API host. appUrl hangs below it, and so does every
     * app endpoint except the six login endpoints.
     */
    public static String monitorUserUrl = "https://api.example/" + "monitor/user/";
    /**
     * Spelled separately from monitorUserUrl although both begin with monitor/. Only
     * monitorCommonUrl is built on it.
     */
    public static String monitorUrl = "https://api.example/" + "monitor/";
    /**
     * Prefix for the shared platform endpoints declared near the end of the class. These sit
     * outside the user-scoped app tree because this prefix has no user/ segment.
     */
    public static String monitorCommonUrl = monitorUrl + "common/";
    /**
     * Root of the portal host. Every wechat prefix derives from it, and so does
     * wechatScheduleInfoUrl, which appends a leaf directly.
     */
    public static String wechatUrl = "https://portal.example/web/" + "wechat/";
    /**
     * Only alipayQueryByOrderNoUrl is built on this root.
     */
    public static String alipayUrl = "https://portal.example/web/" + "alipay/";

    /**
     * Resolves to monitor/user/app/ on the API host. Besides the fhm/ and message/ branches,
     * appPhoneInfoByPhoneTypeUrl appends a phone/ segment to it directly.
     */
    public static String appUrl = monitorUserUrl + "app/";
    public static String authUserAppUrl = authUserUrl + "app/";
    /**
     * Hub of the app tree, resolving to monitor/user/app/fhm/. Eleven branches append one segment
     * to it: mobile, my, open, monitor, pregnant, interpret, order, article, feedback, push and
     * banner.
     */
    public static String appFhmUrl = appUrl + "fhm/";
    /**
     * Mirror of appFhmUrl on the auth tree, resolving to auth/user/app/fhm/. appLoginUrl is its
     * only child.
     */
    public static String authUserFhmUrl = authUserAppUrl + "fhm/";
    public static String appMessageUrl = appUrl + "message/";
    public static String appMobileUrl = appFhmUrl + "mobile/";
    /**
     * Resolves to auth/user/app/fhm/login/. The six login endpoints therefore go to the auth tree,
     * while the other app endpoints use monitor/user/app/fhm/.
     */
    public static String appLoginUrl = authUserFhmUrl + "login/";
    public static String appMyUrl = appFhmUrl + "my/";
    public static String appOpenUrl = appFhmUrl + "open/";
    public static String appMonitorUrl = appFhmUrl + "monitor/";
    public static String appPregnantUrl = appFhmUrl + "pregnant/";
    public static String appInterpretUrl = appFhmUrl + "interpret/";
    public static String appOrderUrl = appFhmUrl + "order/";
    public static String appArticleUrl = appFhmUrl + "article/";
    public static String appFeedbackUrl = appFhmUrl + "feedback/";
    public static String appPushUrl = appFhmUrl + "push/";
    public static String appBannerUrl = appFhmUrl + "banner/";
    /**
     * Chained with appValidateCodeUrl below, this adds mobile/validate/ and then code/. The
     * result, monitor/user/app/fhm/mobile/validate/code/, is the prefix of validateCodeSendUrl.
     */
    public static String appValidateUrl = appMobileUrl + "validate/";
    public static String appOpenMonitorUrl = appOpenUrl + "monitor/";
    public static String appMonitorReportUrl = appMonitorUrl + "report/";
    public static String appPregnantStatusUrl = appPregnantUrl + "status/";
    public static String appManagerUrl = appOrderUrl + "manager/";
    public static String appValidateCodeUrl = appValidateUrl + "code/";
    /**
     * The deepest app prefix. It adds open/, monitor/ and service/ after fhm/, resolving to
     * monitor/user/app/fhm/open/monitor/service/. Both the service endpoints and the
     * monitorInHospital endpoints append their leaves here.
     */
    public static String appServiceUrl = appOpenMonitorUrl + "service/";

    /**
     * Resolves to wechat/blood/. Its sugar/ child is a separate path from the sugar branch under
     * specialdisease/.
     */
    public static String wechatBloodUrl = wechatUrl + "blood/";
    public static String wechatSpecialDiseaseUrl = wechatUrl + "specialdisease/";
    public static String wechatSpecialUrl = wechatUrl + "special/";
    /**
     * The segment userWechat/ keeps its capital W. Concatenation copies every segment exactly as
     * written and never changes case.
     */
    public static String wechatUserUrl = wechatUrl + "userWechat/";
    public static String wechatDoctorUrl = wechatUrl + "doctor/";
    public static String wechatBannerUrl = wechatUrl + "banner/";
    public static String wechatArticleUrl = wechatUrl + "article/";
    public static String wechatIndexUrl = wechatUrl + "index/";
    public static String wechatMerchantUrl = wechatUrl + "merchant/";
    public static String wechatPregnantCircleUrl = wechatUrl + "pregnantcircle/";
    public static String wechatSearchUrl = wechatUrl + "search/";
    public static String wechatHospitalModuleUrl = wechatUrl + "hospitalModule/";
    public static String wechatPregnantUrl = wechatUrl + "pregnant/";
    public static String wechatModuleUrl = wechatUrl + "module/";
    public static String wechatAreaUrl = wechatUrl + "area/";
    public static String wechatAccompanyUrl = wechatUrl + "accompany/";
    /**
     * A single literal adds two segments, giving wechat/nav/v2/. wechatNavListUrl is its only
     * child.
     */
    public static String wechatNavUrl = wechatUrl + "nav/v2/";
    public static String wechatPregnantToolsUrl = wechatUrl + "pregnanttools/";
    public static String wechatInquiryUrl = wechatUrl + "inquiry/";
    public static String wechatInquiryCommentUrl = wechatUrl + "inquiryComment/";
    public static String wechatInquiryChatUrl = wechatUrl + "inquiryChat/";
    public static String wechatInquiryConfigUrl = wechatUrl + "inquiryConfig/";
    public static String wechatFetalUrl = wechatUrl + "fetal/";
    /**
     * Resolves to wechat/fetal/move/ on the portal host. Its record/ child is declared two fields
     * below.
     */
    public static String wechatFetalMoveUrl = wechatFetalUrl + "move/";
    /**
     * Spelled out in full on the API host instead of being derived from wechatUrl, so it resolves
     * to monitor/wechat/fetal/move/record/. It ends with the same fetal/move/record/ as
     * wechatFetalMoveRecordUrl, but the two sit on different hosts. Changing one therefore does
     * not move the other.
     */
    public static String fetalMoveRecordBaseUrl = "https://api.example/" + "monitor/wechat/fetal/move/record/";
    /**
     * Portal-host counterpart of fetalMoveRecordBaseUrl. Only the random-music endpoint uses it;
     * create and the two record queries use the API-host base.
     */
    public static String wechatFetalMoveRecordUrl = wechatFetalMoveUrl + "record/";

    /**
     * Resolves to wechat/merchant/comment/. The merchant category, page and detail endpoints
     * append to wechatMerchantUrl itself.
     */
    public static String merchantCommentUrl = wechatMerchantUrl + "comment/";
    public static String inquiryUserUrl = wechatInquiryUrl + "user/";
    public static String inquiryHospitalUrl = wechatInquiryUrl + "hospital/";
    /**
     * Two levels under the inquiry prefix, resolving to wechat/inquiry/user/info/. It is the
     * parent of inquiryInfoCreateUrl.
     */
    public static String inquiryInfoUrl = inquiryUserUrl + "info/";
    /**
     * Built on wechatSpecialUrl, so it resolves to wechat/special/disease/. That is a different
     * path from wechatSpecialDiseaseUrl, which is wechat/specialdisease/. The hospital binding
     * endpoints hang below this prefix.
     */
    public static String wechatSpecialDiseaseListUrl = wechatSpecialUrl + "disease/";
    public static String wechatMusicUrl = wechatPregnantToolsUrl + "music/";
    public static String wechatCalendarUrl = wechatPregnantToolsUrl + "calendar/";
    public static String wechatGrowthDiaryUrl = wechatPregnantToolsUrl + "growthDiary/";
    public static String wechatVaccineKnowledgeUrl = wechatPregnantToolsUrl + "vaccineknowledge/";
    /**
     * Recording/ is appended exactly as written, capital R included.
     */
    public static String wechatRecordingUrl = wechatPregnantToolsUrl + "Recording/";
    /**
     * Adds three segments at once, giving wechat/pregnanttools/fetal/weight/predict/. Only the
     * weight-predict config query is built on it.
     */
    public static String wechatFetalWeightPredictUrl = wechatPregnantToolsUrl + "fetal/weight/predict/";

    /**
     * Resolves to wechat/pregnanttools/growthDiary/baby/ and serves the two baby endpoints of the
     * diary group. Diary create, delete and page use the parent growthDiary/ prefix.
     */
    public static String wechatBabyUrl = wechatGrowthDiaryUrl + "baby/";
    public static String wechatAccompanyHospitalUrl = wechatAccompanyUrl + "hospital/";
    public static String wechatAccompanyGoodsUrl = wechatAccompanyUrl + "goods/";
    public static String wechatAccompanyCommentUrl = wechatAccompanyUrl + "comment/";
    public static String wechatAccompanyOrderUrl = wechatAccompanyUrl + "order/";
    public static String wechatAccompanyChatUrl = wechatAccompanyUrl + "chat/";
    public static String wechatCategoryUrl = wechatModuleUrl + "category/";
    /**
     * Resolves to wechat/pregnant/circle/, which differs from wechatPregnantCircleUrl's
     * wechat/pregnantcircle/. Only circleUserPageUrl reaches it, through wechatCircleUserUrl.
     */
    public static String wechatCircleUrl = wechatPregnantUrl + "circle/";
    public static String wechatCircleUserUrl = wechatCircleUrl + "user/";
    /**
     * Resolves to wechat/blood/sugar/ on the portal host. Seven prefixes extend it: record,
     * constant, weight, goods, recipe, config and meter.
     */
    public static String wechatSugarUrl = wechatBloodUrl + "sugar/";
    public static String wechatSpecialDiseasePersonalInfoUrl = wechatSpecialDiseaseUrl + "personalInfo/";
    public static String wechatSpecialDiseaseOrderUrl = wechatSpecialDiseaseUrl + "order/";
    public static String wechatSpecialDiseaseDoctorUrl = wechatSpecialDiseaseUrl + "doctor/";
    public static String wechatSpecialDiseaseConfigUrl = wechatSpecialDiseaseUrl + "config/";
    public static String wechatSpecialDiseaseBloodUrl = wechatSpecialDiseaseUrl + "blood/";
    /**
     * Resolves to wechat/specialdisease/blood/sugar/, differing from wechatSugarUrl only by the
     * specialdisease/ segment. Only the sugar chat prefix is built on it.
     */
    public static String wechatSpecialDiseaseBloodSugarUrl = wechatSpecialDiseaseBloodUrl + "sugar/";

    public static String wechatComponentUrl = wechatIndexUrl + "component/";
    /**
     * Resolves to wechat/index/component/v3/. componentV3IndexInfoUrl is the only endpoint built
     * from it.
     */
    public static String wechatComponentV3Url = wechatComponentUrl + "v3/";
    public static String wechatSugarRecordUrl = wechatSugarUrl + "record/";
    public static String wechatSugarConstantUrl = wechatSugarUrl + "constant/";
    public static String wechatSugarWeightUrl = wechatSugarUrl + "weight/";
    public static String wechatSugarGoodsUrl = wechatSugarUrl + "goods/";
    public static String wechatSugarRecipeUrl = wechatSugarUrl + "recipe/";
    public static String wechatSugarConfigUrl = wechatSugarUrl + "config/";
    public static String wechatSugarMeterUrl = wechatSugarUrl + "meter/";
    public static String wechatSpecialDiseaseBloodSugarChatUrl = wechatSpecialDiseaseBloodSugarUrl + "chat/";
    /**
     * Resolves to wechat/blood/sugar/meter/binding/ and is the prefix of the four meter binding
     * endpoints.
     */
    public static String wechatSugarMeterBindingUrl = wechatSugarMeterUrl + "binding/";
    public static String wechatPregnantCircleDynamicUrl = wechatPregnantCircleUrl + "dynamic/";
    public static String wechatPregnantCirclePersonalMsgUrl = wechatPregnantCircleUrl + "personalmsg/";
    public static String wechatPregnantCircleUserUrl = wechatPregnantCircleUrl + "user/";
    public static String wechatPregnantCirclePostUrl = wechatPregnantCircleUrl + "post/";
    public static String wechatPregnantCircleCircleUrl = wechatPregnantCircleUrl + "circle/";
    public static String wechatPregnantCircleCommentUrl = wechatPregnantCircleUrl + "comment/";
    /**
     * Message branch of the dynamic feed, resolving to wechat/pregnantcircle/dynamic/message/.
     */
    public static String wechatPregnantCircleDynamicMessageUrl = wechatPregnantCircleDynamicUrl + "message/";
    public static String wechatPregnantCircleUserHomepageUrl = wechatPregnantCircleUserUrl + "homepage/";
    /**
     * Resolves to wechat/pregnantcircle/circle/homepage/. Only the post like and report endpoints
     * use it; the user homepage endpoints use the user/homepage/ sibling above.
     */
    public static String wechatPregnantCircleCircleHomepageUrl = wechatPregnantCircleCircleUrl + "homepage/";

    /**
     * Resolves to wechat/special/disease/hospital/. It sits on the special/ branch, not on
     * specialdisease/.
     */
    public static String wechatSpecialDiseaseHospitalUrl = wechatSpecialDiseaseListUrl + "hospital/";


    //胎动api
    public static String wechatFetalWeightPredictQueryConfigUrl = wechatFetalWeightPredictUrl + "queryConfig.do";
    /**
     * Appended to the API-host base, giving monitor/wechat/fetal/move/record/create.do on the API
     * host. The two record queries below follow the same path.
     */
    public static String fetalMoveRecordCreateUrl = fetalMoveRecordBaseUrl + "create.do";
    /**
     * Sits on the app tree, not the fetal tree, and resolves to
     * monitor/user/app/phone/getInfoByPhoneType.do. The phone/ segment is written inside the leaf
     * literal.
     */
    public static String appPhoneInfoByPhoneTypeUrl = appUrl + "phone/getInfoByPhoneType.do";
    /**
     * The only fetal-move endpoint on the portal host, resolving to
     * wechat/fetal/move/record/queryRandomMusic.do.
     */
    public static String fetalMoveRandomMusicUrl = wechatFetalMoveRecordUrl + "queryRandomMusic.do";
    public static String fetalMoveRecordQueryUrl = fetalMoveRecordBaseUrl + "queryRecord.do";
    public static String fetalMoveRecordDateQueryUrl = fetalMoveRecordBaseUrl + "queryRecordDate.do";

    //录房 api
    public static String recordingConfigUrl = wechatRecordingUrl + "queryConfig.do";
    public static String recordingHospitalPageUrl = wechatRecordingUrl + "queryRecodingHospitalPage.do";
    public static String recordingHospitalLevelUrl = wechatRecordingUrl + "queryHospitalLevelList.do";
    public static String recordingDetailUrl = wechatRecordingUrl + "queryDetail.do";
    public static String recordingHospitalDoctorPageUrl = wechatRecordingUrl + "queryHospitalDoctorPage.do";

    //疫苗 api
    public static String vaccineMarkDoneUrl = wechatVaccineKnowledgeUrl + "markVaccineDone.do";
    public static String vaccineListUrl = wechatVaccineKnowledgeUrl + "queryList.do";
    public static String vaccineUserDetailUrl = wechatVaccineKnowledgeUrl + "userQueryDetail.do";

    //日记 api
    public static String babyCreateUrl = wechatBabyUrl + "createBaby.do";
    /**
     * Both baby leaves use the growthDiary/baby/ prefix. The three diary leaves that follow use
     * growthDiary/ directly.
     */
    public static String babySelectByUserIdUrl = wechatBabyUrl + "selectByUserId.do";
    public static String growthDiaryCreateUrl = wechatGrowthDiaryUrl + "create.do";
    public static String growthDiaryDeleteUrl = wechatGrowthDiaryUrl + "delete.do";
    public static String growthDiaryPageUrl = wechatGrowthDiaryUrl + "queryPage.do";

    //日历 api
    public static String calendarListUrl = wechatCalendarUrl + "queryList.do";
    public static String calendarDetailUrl = wechatCalendarUrl + "queryDetail.do";
    public static String calendarLastMenstrualDateUrl = wechatCalendarUrl + "queryLastMenstrualDate.do";
    public static String calendarUpdateLastMenstrualDateUrl = wechatCalendarUrl + "updateLastMenstrualDate.do";

    //评论 api
    public static String merchantCommentCreateUrl = merchantCommentUrl + "createComment.do";
    public static String merchantCommentPageUrl = merchantCommentUrl + "queryCommentPage.do";

    //孕圈评论 api
    public static String pregnantCircleCommentRootUrl = wechatPregnantCircleCommentUrl + "queryPostRootComment.do";
    public static String pregnantCircleCommentLikeUrl = wechatPregnantCircleCommentUrl + "likeComment.do";
    public static String pregnantCircleCommentRootAllReplyUrl = wechatPregnantCircleCommentUrl + "queryPostRootCommentAllReply.do";
    public static String pregnantCircleCommentDoUrl = wechatPregnantCircleCommentUrl + "doComment.do";

    //陪诊聊天 api
    public static String accompanyChatRecordUrl = wechatAccompanyChatUrl + "queryChatRecord.do";
    public static String accompanyChatReadUrl = wechatAccompanyChatUrl + "readMessage.do";
    public static String accompanyChatSendUrl = wechatAccompanyChatUrl + "sendMessage.do";

    //排期 api
    public static String wechatScheduleInfoUrl = wechatUrl + "queryScheduleInfo.do";

    //陪诊订单 api
    public static String accompanyOrderAppointNextUrl = wechatAccompanyOrderUrl + "appointNext.do";
    public static String accompanyOrderBuyGoodsUrl = wechatAccompanyOrderUrl + "buyGoods.do";
    public static String accompanyOrderQueryUrl = wechatAccompanyOrderUrl + "queryOrders.do";

    //陪诊评论 api
    public static String accompanyCommentQueryUrl = wechatAccompanyCommentUrl + "queryComment.do";
    public static String accompanyCommentCreateUrl = wechatAccompanyCommentUrl + "createComment.do";

    //陪诊商品 api
    public static String accompanyGoodsListUrl = wechatAccompanyGoodsUrl + "goodsList.do";
    public static String accompanyGoodsDetailUrl = wechatAccompanyGoodsUrl + "goodsDetail.do";

    //图文 api
    public static String wechatInquiryConfigQueryUrl = wechatInquiryConfigUrl + "queryConfig.do";
    /**
     * Resolves to wechat/inquiry/user/info/create.do. The inquiry group spans four sibling
     * prefixes under wechat/: inquiryConfig/, inquiryComment/, inquiryChat/ and inquiry/. It also
     * uses user/info/ and hospital/ below inquiry/.
     */
    public static String inquiryInfoCreateUrl = inquiryInfoUrl + "create.do";
    public static String inquiryCommentQueryUrl = wechatInquiryCommentUrl + "queryComment.do";
    public static String inquiryCommentCreateUrl = wechatInquiryCommentUrl + "createComment.do";
    public static String inquiryCommentDoctorInfoUrl = wechatInquiryCommentUrl + "queryInquiryCommentDoctorInfo.do";
    public static String inquiryChatRecordUrl = wechatInquiryChatUrl + "queryChatRecord.do";
    public static String inquiryChatReadUrl = wechatInquiryChatUrl + "readMessage.do";
    public static String inquiryChatSendUrl = wechatInquiryChatUrl + "sendMessage.do";
    public static String inquiryHospitalQueryUrl = inquiryHospitalUrl + "queryHospital.do";
    public static String inquiryCreateUrl = wechatInquiryUrl + "inquiryCreate.do";
    public static String inquiryMyUrl = wechatInquiryUrl + "queryMyInquiry.do";
    public static String inquiryMarkDoneUrl = wechatInquiryUrl + "markInquiryDone.do";
    public static String inquiryFullQueryUrl = wechatInquiryUrl + "queryInquiryFull.do";
    public static String telInquiryMobileUpdateUrl = wechatInquiryUrl + "updateTelInquiryMobile.do";
    public static String inquiryBuyMonthUrl = wechatInquiryUrl + "buyMonthInquiry.do";
    public static String inquiryFreeUsedUrl = wechatInquiryUrl + "userFreeInquiryUsed.do";

    //专病绑定 api
    public static String specialDiseaseHospitalBindingUrl = wechatSpecialDiseaseHospitalUrl + "binding.do";
    public static String specialDiseaseHospitalBindingInfoUrl = wechatSpecialDiseaseHospitalUrl + "findUserBindingInfo.do";
    public static String specialDiseaseHospitalPageUrl = wechatSpecialDiseaseHospitalUrl + "queryHospitalPage.do";

    //消息 api
    public static String messagePageUrl = appMessageUrl + "queryPage.do";
    public static String messageReadUrl = appMessageUrl + "readMessage.do";
    public static String messageUnreadCountUrl = appMessageUrl + "countUnreadMessage.do";

    //动态消息 api
    public static String dynamicMessageListUrl = wechatPregnantCircleDynamicMessageUrl + "queryMessageList.do";
    public static String dynamicMessageReadUrl = wechatPregnantCircleDynamicMessageUrl + "readMessage.do";
    public static String dynamicMessageUnreadCountUrl = wechatPregnantCircleDynamicMessageUrl + "countUnReadMessageCount.do";

    //音乐 api
    public static String musicDaJiaTingUrl = wechatMusicUrl + "queryDaJiaTing.do";
    public static String musicPageUrl = wechatMusicUrl + "queryPage.do";
    public static String musicCurrentBroadcastUrl = wechatMusicUrl + "queryCurrentBroadcast.do";
    public static String musicAddToPlayListUrl = wechatMusicUrl + "addToPlayList.do";
    public static String musicDeletePlayListUrl = wechatMusicUrl + "deletePlayListMusic.do";
    public static String musicMarkUrl = wechatMusicUrl + "markMusic.do";
    public static String musicUnMarkUrl = wechatMusicUrl + "unMarkMusic.do";
    public static String musicMarkStatusUrl = wechatMusicUrl + "queryMusicIsMark.do";
    public static String musicMarkPageUrl = wechatMusicUrl + "queryMarkPage.do";


    //首页 api

    public static String wechatNavListUrl = wechatNavUrl + "queryNavList.do";

    //孕圈论坛点赞 api
    public static String pregnantCircleLikePostUrl = wechatPregnantCircleCircleHomepageUrl + "likePost.do";
    /**
     * Like and report use the circle/homepage/ prefix, not the post/ prefix where the other post
     * endpoints sit.
     */
    public static String pregnantCircleReportPostUrl = wechatPregnantCircleCircleHomepageUrl + "reportPost.do";

    //陪诊医院 api
    public static String accompanyHospitalUserBindingUrl = wechatAccompanyHospitalUrl + "queryUserBindingHospital.do";
    public static String accompanyHospitalDetailUrl = wechatAccompanyHospitalUrl + "hospitalDetail.do";
    public static String accompanyHospitalQueryUrl = wechatAccompanyHospitalUrl + "queryHospital.do";
    public static String accompanyHospitalBindingUrl = wechatAccompanyHospitalUrl + "bindingHospital.do";

    //城市 api
    public static String areaHotCityUrl = wechatAreaUrl + "queryHotCity.do";
    public static String areaLocationQueryUrl = wechatAreaUrl + "locationQuery.do";
    public static String areaCityGroupByLetterUrl = wechatAreaUrl + "queryAllCityGroupByLetter.do";
    public static String areaQueryUrl = wechatAreaUrl + "areaQuery.do";


    //孕圈用户 api

    public static String circleUserPageUrl = wechatCircleUserUrl + "userQueryUserPage.do";

    //孕圈帖子 api

    public static String pregnantCirclePostFollowCircleListUrl = wechatPregnantCirclePostUrl + "queryUserFollowCircleListFilter.do";
    public static String pregnantCirclePostSetMySelfUrl = wechatPregnantCirclePostUrl + "setPostMySelf.do";
    public static String pregnantCirclePostDynamicCreateUrl = wechatPregnantCirclePostUrl + "createDynamicPost.do";
    public static String pregnantCirclePostVideoCreateUrl = wechatPregnantCirclePostUrl + "createVideoPost.do";
    public static String pregnantCirclePostDetailUrl = wechatPregnantCirclePostUrl + "queryPostDetail.do";
    public static String pregnantCirclePostBrowseCountUrl = wechatPregnantCirclePostUrl + "incrPostBrowseCount.do";

    //首页医院模块 api

    public static String hospitalModuleQueryUrl = wechatHospitalModuleUrl + "queryModules.do";

    //搜索中心 api

    public static String wechatSearchMultipleUrl = wechatSearchUrl + "multipleSearch.do";
    public static String wechatSearchToolsUrl = wechatSearchUrl + "queryTools.do";

    //个人主页

    public static String homepageMyDetailUrl = wechatPregnantCircleUserHomepageUrl + "queryMyDetail.do";
    public static String homepageMyPostUrl = wechatPregnantCircleUserHomepageUrl + "queryMyPost.do";
    public static String homepageOtherDetailUrl = wechatPregnantCircleUserHomepageUrl + "queryOtherDetail.do";
    public static String homepageOtherPostUrl = wechatPregnantCircleUserHomepageUrl + "queryOtherPost.do";

    public static String homepageFollowCirclePageUrl = wechatPregnantCircleUserHomepageUrl + "queryUserFollowCirclePage.do";
    public static String homepageMyFansPageUrl = wechatPregnantCircleUserHomepageUrl + "queryMyFansPage.do";
    public static String homepageMyFollowPageUrl = wechatPregnantCircleUserHomepageUrl + "queryMyFollowPage.do";
    public static String homepageMyFriendPageUrl = wechatPregnantCircleUserHomepageUrl + "queryMyFriendPage.do";

    public static String homepageDeleteMyPostUrl = wechatPregnantCircleUserHomepageUrl + "deleteMyPost.do";

    //私信列表

    public static String personalMsgListUrl = wechatPregnantCirclePersonalMsgUrl + "queryMyPrivateMsgList.do";

    //动态 api

    public static String dynamicFollowCircleUrl = wechatPregnantCircleDynamicUrl + "queryUserFollowCircle.do";
    /**
     * Every dynamic-feed leaf, including the forward endpoint below, shares
     * wechat/pregnantcircle/dynamic/.
     */
    public static String dynamicPostNotSkipAttentionUrl = wechatPregnantCircleDynamicUrl + "queryPostNotSkipAttention.do";
    public static String dynamicPostCommonSearchUrl = wechatPregnantCircleDynamicUrl + "queryPostCommonSearch.do";
    public static String dynamicIndexHotFollowUrl = wechatPregnantCircleDynamicUrl + "queryIndexHotFollow.do";
    public static String dynamicIndexGuessLikeUrl = wechatPregnantCircleDynamicUrl + "queryIndexGuessYouLike.do";
    public static String dynamicFollowCircleBatchUrl = wechatPregnantCircleDynamicUrl + "userFollowCircleBatch.do";
    public static String dynamicFollowUserUrl = wechatPregnantCircleDynamicUrl + "followUser.do";
    public static String dynamicCircleCategoryListUrl = wechatPregnantCircleDynamicUrl + "userQueryCircleCategoryList.do";
    public static String dynamicCircleListUrl = wechatPregnantCircleDynamicUrl + "userQueryCircleList.do";
    public static String dynamicFollowCircleCategoryListUrl = wechatPregnantCircleDynamicUrl + "userQueryFollowCircleCategoryList.do";
    //转发帖子
    public static String dynamicForwardPostUrl = wechatPregnantCircleDynamicUrl + "forwardPost.do";

    //精品团购 api

    public static String merchantCategoryListUrl = wechatMerchantUrl + "queryMerchantCategoryList.do";
    /**
     * Merchant listing endpoints append to wechat/merchant/ directly. Only merchant comments go
     * one level deeper.
     */
    public static String merchantPageUrl = wechatMerchantUrl + "queryMerchantPage.do";
    public static String merchantDetailUrl = wechatMerchantUrl + "queryMerchantDetail.do";

    //组件 api
    public static String componentV3IndexInfoUrl = wechatComponentV3Url + "queryIndexInfo.do";

    //血糖仪绑定 api

    public static String sugarMeterBindingUrl = wechatSugarMeterBindingUrl + "binding.do";
    public static String sugarMeterCurrentBindingUrl = wechatSugarMeterBindingUrl + "queryUserCurrentBinding.do";
    public static String sugarMeterUnbindingUrl = wechatSugarMeterBindingUrl + "unbinding.do";
    public static String sugarMeterBindingRecordUrl = wechatSugarMeterBindingUrl + "queryUserBindingRecord.do";

    //血糖聊天 api

    public static String sugarChatCreateUrl = wechatSpecialDiseaseBloodSugarChatUrl + "create.do";
    /**
     * Sugar chat goes through the specialdisease/ tree, for example
     * wechat/specialdisease/blood/sugar/chat/queryPage.do. The other sugar endpoints use the
     * wechat/blood/sugar/ tree.
     */
    public static String sugarChatPageUrl = wechatSpecialDiseaseBloodSugarChatUrl + "queryPage.do";
    public static String sugarChatReadUrl = wechatSpecialDiseaseBloodSugarChatUrl + "readMessage.do";

    //专病配置 api

    public static String specialDiseaseConfigGlobalUrl = wechatSpecialDiseaseConfigUrl + "queryGlobalConfig.do";

    //血糖 API

    public static String sugarConfigUrl = wechatSugarConfigUrl + "queryConfig.do";
    /**
     * Recipe and config leaves use the wechat/blood/sugar/ tree, not the specialdisease/ one.
     */
    public static String sugarRecipeUserUrl = wechatSugarRecipeUrl + "queryUserRecipe.do";
    public static String sugarRecipeValidOrderUrl = wechatSugarRecipeUrl + "queryUserOneValidOrder.do";

    //文章 api
    public static String articleListUrl = wechatArticleUrl + "queryArticleList.do";
    /**
     * These article leaves are on the portal host under wechat/article/. The app article endpoints
     * further down use monitor/user/app/fhm/article/ on the API host.
     */
    public static String articleClnDetailListUrl = wechatArticleUrl + "findClnDetailList.do";
    //轮播图 api
    public static String bannerByLabelUrl = wechatBannerUrl + "queryBannerListByLabel.do";
    //订阅医生 api
    public static String doctorSubscribeUrl = wechatDoctorUrl + "subscribeDoctor.do";
    /**
     * Every doctor leaf shares wechat/doctor/, including the inquiry-related doctor queries.
     */
    public static String doctorSubscribeStatusUrl = wechatDoctorUrl + "isUserSubscribeDoctor.do";
    public static String doctorInquiryListUrl = wechatDoctorUrl + "queryInquiryDoctorList.do";
    public static String doctorUserDefaultHospitalInfoUrl = wechatDoctorUrl + "queryUserDefaultHospitalAllInfo.do";
    public static String doctorUpdateUserDefaultHpIdUrl = wechatDoctorUrl + "updateUserDefaultHpId.do";
    public static String doctorInquirySubscribeQueryUrl = wechatDoctorUrl + "inquirySubscribeDoctorQuery.do";
    public static String doctorFastInquiryListUrl = wechatDoctorUrl + "queryFastInquiryDoctorList.do";
    public static String doctorInquiryDetailUrl = wechatDoctorUrl + "queryInquiryDoctorDetail.do";

    //支付宝 api
    public static String alipayQueryByOrderNoUrl = alipayUrl + "queryByOrderNo.do";

    //微信 api
    public static String wechatUserQueryByOrderNoUrl = wechatUserUrl + "queryByOrderNo.do";

    //血糖仪商品 api
    public static String sugarGoodsBugTestPaperUrl = wechatSugarGoodsUrl + "bugTestPaper.do";
    /**
     * Every sugar goods leaf shares wechat/blood/sugar/goods/.
     */
    public static String sugarGoodsRecordQueryUrl = wechatSugarGoodsUrl + "queryRecord.do";
    public static String sugarGoodsRentMeterUrl = wechatSugarGoodsUrl + "rentMeter.do";
    public static String sugarGoodsRepayOrderUrl = wechatSugarGoodsUrl + "repayOrder.do";
    public static String sugarGoodsDeleteOrderUrl = wechatSugarGoodsUrl + "deleteOrder.do";
    public static String sugarGoodsReceiveUrl = wechatSugarGoodsUrl + "receiveGoods.do";

    //专病医生 api
    public static String specialDiseaseDoctorDetailUrl = wechatSpecialDiseaseDoctorUrl + "queryDoctorDetail.do";


    //专病订单 api
    public static String specialDiseaseOrderNotBuyDoctorPageUrl = wechatSpecialDiseaseOrderUrl + "queryUserNotBuyDoctorPage.do";
    /**
     * Special-disease order leaves share wechat/specialdisease/order/.
     */
    public static String specialDiseaseOrderBuyBloodSugarUrl = wechatSpecialDiseaseOrderUrl + "buyBloodSugarOrder.do";
    public static String specialDiseaseOrderBuyDoctorListUrl = wechatSpecialDiseaseOrderUrl + "queryUserBuyDoctorList.do";
    public static String specialDiseaseOrderPageUrl = wechatSpecialDiseaseOrderUrl + "queryPage.do";
    public static String specialDiseaseOrderByIdUrl = wechatSpecialDiseaseOrderUrl + "queryByOrderId.do";


    //个人信息 api
    public static String personalInfoQueryUrl = wechatSpecialDiseasePersonalInfoUrl + "queryPersonalInfo.do";
    /**
     * Both personal-info leaves share wechat/specialdisease/personalInfo/.
     */
    public static String personalInfoCreateUrl = wechatSpecialDiseasePersonalInfoUrl + "create.do";

    //体重 api
    public static String weightUserInfoUrl = wechatSugarWeightUrl + "queryUserWeightInfo.do";
    /**
     * Weight leaves sit under wechat/blood/sugar/weight/, a sibling of the record/ prefix used by
     * the blood record leaves.
     */
    public static String weightRecordCreateUrl = wechatSugarWeightUrl + "createWeightRecord.do";
    public static String weightRecordQueryUrl = wechatSugarWeightUrl + "queryWeightRecord.do";
    public static String weightRecordDeleteUrl = wechatSugarWeightUrl + "deleteRecord.do";
    public static String weightStatisticsUrl = wechatSugarWeightUrl + "userWeightStatistics.do";

    //血糖各等级统计 api
    public static String bloodRecordLevelStatisticsUrl = wechatSugarRecordUrl + "bloodRecordLevelStatistics.do";
    //血糖记录 api
    public static String bloodRecordQueryUrl = wechatSugarRecordUrl + "bloodRecordQuery.do";
    /**
     * Resolves to wechat/blood/sugar/record/createRecord.do. The level statistics leaf above uses
     * the same prefix.
     */
    public static String bloodRecordCreateUrl = wechatSugarRecordUrl + "createRecord.do";
    public static String bloodRecordDetailUrl = wechatSugarRecordUrl + "recordDetail.do";
    public static String bloodNoticeStatusUrl = wechatSugarRecordUrl + "getCurrentNoticeStatus.do";
    public static String bloodNoticeToggleUrl = wechatSugarRecordUrl + "openOrCloseNotice.do";

    //常量设置 api
    public static String constantStandardUrl = wechatSugarConstantUrl + "queryStandard.do";
    /**
     * Constant leaves share wechat/blood/sugar/constant/.
     */
    public static String constantFoodIntakeListUrl = wechatSugarConstantUrl + "queryFoodIntakeList.do";
    public static String constantFoodListUrl = wechatSugarConstantUrl + "queryFoodList.do";
    public static String constantGoodsConfigUrl = wechatSugarConstantUrl + "queryGoodsConfig.do";
    public static String constantNoticeTimeUrl = wechatSugarConstantUrl + "queryNoticeTime.do";

    /**
     * Resolves to monitor/common/identityOcr.do. The seven leaves from here down are the only
     * endpoints built on monitorCommonUrl.
     */
    public static String identityOcrUrl = monitorCommonUrl + "identityOcr.do";
    public static String platConfigUrl = monitorCommonUrl + "queryPlatConfig.do";
    public static String fileUploadUrl = monitorCommonUrl + "uploadFile.do";
    public static String appVersionCompareUrl = monitorCommonUrl + "compareAPPVersion.do";
    public static String appVersionRecordUrl = monitorCommonUrl + "appQueryVersionRecord.do";
    public static String serverTimeUrl = monitorCommonUrl + "getServerTime.do";
    public static String domainInfoUrl = monitorCommonUrl + "queryDomainInfo.do";

    /**
     * Banner, push and validate-code leaves append directly to their own fhm/ branches.
     */
    public static String indexBannerUrl = appBannerUrl + "queryIndexBanner.do";
    public static String channelBindingUrl = appPushUrl + "bindingChannelId.do";
    public static String validateCodeSendUrl = appValidateCodeUrl + "sendValidateCode.do";
    /**
     * Resolves to auth/user/app/fhm/login/mobileValidateCodeLogin.do, on the auth tree like the
     * other five login leaves.
     */
    public static String loginMobileValidateCodeUrl = appLoginUrl + "mobileValidateCodeLogin.do";
    public static String loginMobilePasswordUrl = appLoginUrl + "mobilePasswordLogin.do";
    public static String loginMobileOneKeyUrl = appLoginUrl + "mobileOneKeyLogin.do";
    public static String loginWechatUrl = appLoginUrl + "wechatLogin.do";
    public static String loginCompleteMobileUrl = appLoginUrl + "completeMobile.do";
    public static String loginRefreshTokenUrl = appLoginUrl + "refreshToken.do";
    public static String feedbackCreateUrl = appFeedbackUrl + "createFeedback.do";
    public static String feedbackPageUrl = appFeedbackUrl + "queryPage.do";
    /**
     * Every account and profile leaf from here down shares monitor/user/app/fhm/my/.
     */
    public static String passwordForgetUrl = appMyUrl + "forgetPassword.do";
    public static String passwordUpdateUrl = appMyUrl + "updatePassword.do";
    public static String myInfoUrl = appMyUrl + "queryMyInfo.do";
    public static String completePrepareUrl = appMyUrl + "completePrepare.do";
    public static String completePregnantingUrl = appMyUrl + "completePregnanting.do";
    public static String completeBabyBirthedUrl = appMyUrl + "completeBabyBirthed.do";
    public static String myBabyCreateUrl = appMyUrl + "createBaby.do";
    public static String myBabyDeleteUrl = appMyUrl + "deleteBaby.do";
    public static String switchToPrepareUrl = appMyUrl + "switchToPrepare.do";
    public static String switchToPregnantingUrl = appMyUrl + "switchToPregnanting.do";
    public static String switchToBabyBirthedUrl = appMyUrl + "switchToBabyBirthed.do";
    public static String userInfoUpdateUrl = appMyUrl + "updateUserInfo.do";
    public static String babyIconUpdateUrl = appMyUrl + "updateBabyIcon.do";
    public static String appSettingUpdateUrl = appMyUrl + "updateAppSetting.do";
    public static String appSettingQueryUrl = appMyUrl + "queryAppSetting.do";
    public static String accountCancellationUrl = appMyUrl + "cancellationAccount.do";

    //服务 API
    public static String serviceRenewRentTypeUrl = appServiceUrl + "queryRenewRentType.do";
    /**
     * Resolves to monitor/user/app/fhm/open/monitor/service/queryUpgradePkgList.do.
     */
    public static String serviceUpgradePkgListUrl = appServiceUrl + "queryUpgradePkgList.do";
    public static String serviceDetailUrl = appServiceUrl + "queryServiceDetail.do";
    public static String serviceUserOpenInfoUrl = appServiceUrl + "userOpenServiceInfo.do";
    public static String serviceListUrl = appServiceUrl + "queryServiceList.do";
    public static String serviceImproveUserInfoUrl = appServiceUrl + "improveUserInfo.do";
    public static String serviceContractContentUrl = appServiceUrl + "getContractContent.do";
    public static String serviceShowUserInfoUrl = appServiceUrl + "showServiceUserInfo.do";
    public static String serviceSignContractUrl = appServiceUrl + "signContract.do";
    public static String servicePayUrl = appServiceUrl + "pay.do";
    public static String serviceOfflineConfirmUrl = appServiceUrl + "offlineConfirmOpenService.do";
    public static String serviceCheckOrderPayStatusUrl = appServiceUrl + "checkOrderPayStatus.do";
    public static String serviceApplyRenewUrl = appServiceUrl + "applyRenew.do";
    public static String serviceRenewPayUrl = appServiceUrl + "renewPay.do";
    public static String serviceUserDeleteUrl = appServiceUrl + "userDeleteService.do";


    /**
     * The in-hospital leaves share appServiceUrl with the service group above. Only their leaf
     * names set them apart.
     */
    public static String monitorInHospitalScanQrCodeUrl = appServiceUrl + "monitorInHospitalUserScanQrCode.do";
    public static String monitorInHospitalOpenServiceInfoUrl = appServiceUrl + "monitorInHospitalUserOpenServiceInfo.do";
    public static String monitorInHospitalImproveUserInfoUrl = appServiceUrl + "monitorInHospitalImproveUserInfo.do";
    public static String monitorInHospitalShowUserInfoUrl = appServiceUrl + "monitorInHospitalShowServiceUserInfo.do";
    public static String monitorInHospitalUnBindCreateUrl = appServiceUrl + "monitorInHospitalUnBindAndCreateNewService.do";
    public static String monitorInHospitalBeforeScanUrl = appServiceUrl + "monitorInHospitalBeforeScan.do";

    /**
     * Report and monitor-setting leaves share monitor/user/app/fhm/monitor/report/.
     */
    public static String reportStartRecordUrl = appMonitorReportUrl + "startRecord.do";
    public static String reportStopRecordUrl = appMonitorReportUrl + "stopRecord.do";
    public static String reportPer30SecondUploadUrl = appMonitorReportUrl + "per30SecondUpload.do";
    public static String reportSaveVoiceUrl = appMonitorReportUrl + "saveVoice.do";
    public static String reportUserPageUrl = appMonitorReportUrl + "queryUserReportPage.do";
    public static String reportUserInterpretDetailUrl = appMonitorReportUrl + "queryUserReportInterpretDetail.do";
    public static String reportHpServiceSettingUrl = appMonitorReportUrl + "queryHpServiceSetting.do";
    public static String reportDeleteUrl = appMonitorReportUrl + "deleteReport.do";
    public static String monitorUserSettingUrl = appMonitorReportUrl + "queryUserMonitorSetting.do";
    public static String monitorSettingSaveUrl = appMonitorReportUrl + "monitorSettingSaveOrUpdate.do";

    /**
     * Both leaves resolve under monitor/user/app/fhm/pregnant/status/.
     */
    public static String pregnantUserStatusUrl = appPregnantStatusUrl + "queryUserStatus.do";
    public static String pregnantCurrentStatusUrl = appPregnantStatusUrl + "getCurrentPregnantStatus.do";

    /**
     * Both interpret leaves share monitor/user/app/fhm/interpret/.
     */
    public static String interpretApplyUrl = appInterpretUrl + "applyInterpret.do";
    public static String interpretUserValidateUrl = appInterpretUrl + "userInterpretValidate.do";

    /**
     * Resolves under monitor/user/app/fhm/order/manager/. appOrderUrl has no leaves of its own,
     * only this manager/ branch.
     */
    public static String managerUserOrderQueryPageUrl = appManagerUrl + "userOrderQueryPage.do";
    public static String managerRefundOrderPageUrl = appManagerUrl + "userQueryRefundOrderPage.do";
    public static String managerOrderDetailUrl = appManagerUrl + "userOrderQueryDetail.do";
    public static String managerRefundOrderInfoUrl = appManagerUrl + "userQueryRefundOrderInfo.do";

    /**
     * App article leaves share monitor/user/app/fhm/article/ on the API host.
     */
    public static String articleListJrjkUrl = appArticleUrl + "queryArticleListjrjk.do";
    public static String articleListXjwzUrl = appArticleUrl + "queryArticleListxjwz.do";
    public static String articleListOtherUrl = appArticleUrl + "queryArticleListOther.do";
    /**
     * A template rather than a ready address. It holds one %s and ends in .html instead of .do.
     * For example, String.format(articleDetailHtmlUrl, "abc") yields the API host followed by
     * monitor/user/app/fhm/article/abc/detail.html. Used unformatted, it keeps the literal %s in
     * the path.
     */
    public static String articleDetailHtmlUrl = appArticleUrl + "%s/detail.html";
    /**
     * An ordinary .do leaf under the same article prefix as the template above, so it needs no
     * formatting.
     */
    public static String articleReadUrl = appArticleUrl + "readArticle.do";

}
