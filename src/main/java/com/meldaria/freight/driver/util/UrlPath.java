/*
 * Holds the program's fixed strings: server endpoint addresses and, after them, action names. Most
 * addresses are ServerPath joined to a path, so changing ServerPath moves them all;
 * ViewGetScoreWay has its own full address and does not follow. An address ending in "?" or "="
 * expects the caller to append parameters or an id, as DownData.downImage does with DOWNAPP + id.
 * GetBaseDataVersion and PERIODICALS already carry terminalType and belongProduct, so further
 * parameters need a leading "&". Every field is a static final String built only from literals and
 * other such fields, so Java inlines the values into the classes that use them, and those classes
 * must be recompiled after a change.
 */
package com.meldaria.freight.driver.util;

/**
 * 所有的路径
 */
public class UrlPath {
	
	
	/**
	 * 部署服务器路径
	 */
	public static final String ServerPath = "http://api.freight-service.example/freight-driver/";
	
	//base
	
	/**
	 * 获取访问令牌
	 */
	public static final String GetAccessToken = ServerPath+"base/token/getAccessToken.do";
	/**
	 * 登录
	 */
	public static final String Login = ServerPath+"base/login.do?";
	/**
	 * 忘记密码
	 */
	public static final String ForgetPwd = ServerPath+"user/forgetPwd.do";
	/**
	 * 注册
	 */
	public static final String Register = ServerPath+"base/register.do";
	/**
	 * 同步下拉参数
	 */
	public static final String GetAllDictVals = ServerPath+"base/data/getAllDictVals.do?";
	/*
	 * 获取本地服务数据版本信息
	 */
	public static final String GetBaseDataVersion = ServerPath+"base/data/getBaseDataVersion.do?terminalType=20&belongProduct=FREIGHT-DRIVER";
	/**
	 * 图片下载地址
	 */
	public static final String DownLoad = ServerPath+"base/server/downLoad.do?";
	/**
	 * 按id下载文件
	 */
	public static final String DOWNAPP = ServerPath+"base/server/downLoad.do?id=";
	/**
	 * 抢单
	 */
	public static final String GrabSingle = ServerPath+"order/transport/grabWaybill.do";
	/**
	 * 更新版本
	 */
	public static final String GetAppVersion = ServerPath+"base/server/getAppVersion.do?";
	/**
	 * 获取天气
	 */
	public static final String WEATHERDATA = ServerPath+"base/service/getWeatherInfo.do?";
	/**
	 * 违章查询
	 */
	public static final String ILLEGALQUERY = ServerPath+"base/service/queryViolation.do?";
	/**
	 * 验证码登录
	 */
	public static final String VALIDCODELOGIN= ServerPath+"base/validCodeLogin.do";
	/**
	 * 获取验证码
	 */
	public static final String SendValidCode = ServerPath+"base/server/sendValidCode.do?";
	/**
	 * 查询我的运单数量
	 */
	public static final String GETWAYBILLNUM = ServerPath+"order/transport/getMyWaybillNumInfo.do?";
	/**
	 * 获取周围运单
	 */
	public static final String SEARCHNEAR =  ServerPath+"base/service/searchNear.do?";
	/**
	 * 验证并加载页面
	 */
	public static final String VALIDATEUSERJUMPPAGE = ServerPath+"base/validateUserJumpPage.do?";
	/**
	 * 联系托运人
	 */
	public static final String SHIPPERWAYBILL = ServerPath+"order/transport/shipperWaybill.do?";
	/**
	 * 运单拒单/接单
	 */
	public static final String WAYBILLDEAL = ServerPath+"order/transport/waybillDeal.do?";

	
	//user
	
	/**
	 * 获取司机信息
	 */
	public static final String GetMyInfo = ServerPath+"user/getMyInfo.do?";
	/**
	 * 获取用户个人信息
	 */
	public static final String GetUserInfo = ServerPath+"user/getUserInfo.do?";
	/**
	 * 反馈建议
	 */
	public static final String FeedBack = ServerPath+"user/feedBack.do";
	/**
	 * 修改司机信息
	 */
	public static final String UpdateUserInfo = ServerPath+"user/updateUserInfo.do";
	/**
	 * 修改密码
	 */
	public static final String updatePwd = ServerPath+"user/updatePwd.do";
	/**
	 * 关于我们
	 */
	public static final String Aboutus = ServerPath+"page/jsp/about_us.jsp";
	/**
	 * 交易账户余额
	 */
	public static final String GETUSERBALANCE = ServerPath+"pay/getUserBalance.do?";
	/**
	 * 交易流水
	 */
	public static final String QUERYUSERTRADE = ServerPath+"pay/queryUserTrade.do?";
	/*
	 * 查询常跑城市
	 */
	public static final String GetOftenRunCitys = ServerPath+"user/runcity/getOftenRunCitys.do?";
	/*
	 * 添加常跑城市
	 */
	public static final String AddOftenRunCity = ServerPath+"user/runcity/addOftenRunCity.do";
	/*
	 * 删除常跑城市
	 */
	public static final String DelOftenRunCity = ServerPath+"user/runcity/delOftenRunCity.do?";
	/*
	 * 查询认证信息
	 */
	public static final String GetAuthInfo = ServerPath+"user/auth/getAuthInfo.do?";
	/*
	 * 申请认证
	 */
	public static final String ApplyAuth = ServerPath+"user/auth/applyAuth.do";
	/*
	 * 服务协议
	 */
	public static final String Agreement = ServerPath+"page/jsp/register_service.jsp";
	/*
	 * 查询车辆
	 */
	public static final String GetUserCars = ServerPath+"user/car/getUserCars.do?";
	/*
	 * 删除车辆
	 */
	public static final String DELETECAR = ServerPath+"user/car/deleteCar.do?";
	/*
	 * 添加或修改车辆
	 */
	public static final String AddCar = ServerPath+"user/car/addCar.do";
	/*
	 * 投诉
	 */
	public static final String ADDCOMPLAIN = ServerPath+"complain/addComplain.do";
	
	//addGoodsSourceBrowses
	
	/*
	 * 浏览多次货源，浏览记录
	 */
	public static final String ADDBROWSERECORD = ServerPath+"goodsSource/addGoodsSourceBrowses.do?";
	
	//积分
	
	/*
	 * 积分礼品列表
	 */
	public static final String ScoreGifts = ServerPath+"user/score/scoreGifts.do?";
	/*
	 * 积分兑换列表
	 */
	public static final String Exchange = ServerPath+"user/score/exchange.do";
	/*
	 * 兑换记录列表
	 */
	public static final String UserScoreExchangeRec = ServerPath+"user/score/userScoreExchangeRec.do?";
	/*
	 * 积分查询
	 */
	public static final String UserScoreRec = ServerPath+"user/score/userScoreRec.do?";
	/**
	 * 如何获取积分
	 */
	public static final String ViewGetScoreWay = "http://203.0.113.10:80/userScoreRec/viewGetScoreWay.do?source=android";
	
	/*
	 * 上传用户位置
	 */
	public static final String LOCATIONINFO = ServerPath+"user/location/addUserLocation.do?";
	/*
	 * 我的运单
	 */
	public static final String MYWAYBILL = ServerPath+"order/transport/myGrabWaybill.do?";
	
	/*
	 * 查询我的车源列表
	 */
	public static final String GetCanPublishCars = ServerPath+"carsource/getCanPublishCars.do?";
	/*
	 * 发布车源
	 */
	public static final String PublishCarSource = ServerPath+"carsource/publishCarSource.do";
	/*
	 * 查询回程车列表
	 */
	public static final String GetBackCars = ServerPath+"carsource/getBackCars.do?";
	/*
	 * 关闭回程车
	 */
	public static final String CloseBackCar = ServerPath+"carsource/closeBackCar.do?";
	/*
	 * 删除发布车
	 */
	public static final String DELETEPUBLISHINFO = ServerPath+"carsource/deletePublishInfo.do?";
	
	/*
	 * 收藏/取消收藏
	 */
	
	/*
	 * 一、收藏
	 */
	public static final String FAVORITEYES = ServerPath+"user/favorite/favoriteInfo.do";
	/*
	 * 二、取消收藏
	 */
	public static final String FAVORITENO = ServerPath+"user/favorite/cancelFavorite.do?";
	/*
	 * 三、收藏列表
	 */
	public static final String GetFavoriteInfos = ServerPath+"user/favorite/getFavoriteInfos.do?";
	
	/*
	 * 获取界面分页数据
	 */
	public static final String PERIODICALS = ServerPath+"base/data/getPeriodicals.do?terminalType=20&belongProduct=FREIGHT-DRIVER";
	/*
	 * 下拉列表推荐的货源列表 
	 */
	public static final String GetGoodsList = ServerPath+"goodsSource/getRecommendGoodsSources.do?";
	
	/*
	 * 支付
	 */
	/*
	 * 开始交易
	 */
	public static final String STARTTRADE = ServerPath+"pay/startTrade.do?";
	
	
	/*
	 * 查询交易结果
	 */
	public static final String CHECKTRADE = ServerPath+"pay/checkTrade.do?";
	
	/* 
	 * 完成运单
	 */
	public static final String DEALWAYBILL = ServerPath+"order/transport/finishWaybill.do?";
	
	
	//静态变量  
	/*
	 * 获取货源信息
	 */
	public static final String GOODSINFO =  ServerPath+"goodsSource/getGoodsSources.do?";
	/*
	 * 获取界面分页数据成功
	 */
	public static final String PERIODICALSUCCESS = "com.lzz.periodical.success";
	/*
	 * 登录成功和失败
	 */
	public static final String LOGINBACK = "com.lzz.login.back";
	/*
	 * 上传定位成功和失败
	 */
	public static final String LOCATIONFAIL = "com.lzz.Location.fail";
	/**
	 * Pairs with LOCATIONFAIL under the comment above, and the two differ only in the last
	 * segment. These action strings, like the rest of this group, are plain text, so a sender and
	 * a receiver only line up if both use the same constant, including the mixed-case "Location"
	 * segment. CONNECTIVITY_CHANGE_ACTION is the one value here that belongs to the Android
	 * platform rather than to this program.
	 */
	public static final String LOCATIONSUCCESS = "com.lzz.Location.success";
	/*
	 * 收藏和取消
	 */
	public static final String COLLECTSUCCESS = "com.lzz.collect.back";
	/*
	 * 抢货返回信息
	 */
	public static final String LOOTSUCCESS = "com.lzz.loot.back";
	/*
	 * 投诉是否成功
	 */
	public static final String COMPLAINSUCCESS = "com.lzz.complain.success";
	/*
	 * 呼叫托运人
	 */
	public static final String SHIPPERSUCCESS = "com.lzz.shipper.success";
	/*
	 * 获取天气
	 */
	public static final String WEATHERSUCCESS = "com.lzz.weather.success";
	/*
	 * 删除车源的回调
	 */
	public static final String CARBACK = "com.lzz.car.back";
	/*
	 * 网络状态改变事件
	 */
	public static final String CONNECTIVITY_CHANGE_ACTION="android.net.conn.CONNECTIVITY_CHANGE";
	/*
	 * 后台基础数据服务
	 */
	public static final String BASEDATASERVICEACTION = "com.lzz.asfp.service.BaseDataService";
	/*
	 * 后台保持定位
	 */
	public static final String LOCATIONSERVICEACTION = "com.lzz.asfp.service.LocationService";
	
	
}
