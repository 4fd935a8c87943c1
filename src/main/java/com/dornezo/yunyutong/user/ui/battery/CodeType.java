/*
 * Names the numeric codes of battery settings actions, which BatteryRecycleAdapter switches on; no
 * constant uses the codes 2 to 9.
 */
package com.dornezo.yunyutong.user.ui.battery;

public enum CodeType {
	// 检查课程-白名单
	CHECK_COURSE_WHITE(0),
	// 检查课程-黑名单
	CHECK_COURSE_RED(1),
	//关闭电池优化
	CLOSE_BATTERY_OPTIMIZE(10),
	//忽略电池优化
	IGNORE_BATTERY_OPTIMIZE(11),
	//设置自启动
	AUTO_START(12),
	//设置后台运行策略
	BACKEND_RUN_POLICY(13),
	//后台获取数据
	BACKEND_GET_DATE(14),
	//连接互联网
	CONNECT_NET(15),
	//关闭电池优化 快速启动
	CLOSE_BATTERY_OPTIMIZE_QUICK_START(16),
	//未知
	UN_KNOWN(-1);



	private final int code;
	private CodeType(int theCode){
		code = theCode;
	}

	public int getCode(){
		return this.code;
	}

	/**
	 * Does a linear search over all constants: for example, 13 gives BACKEND_RUN_POLICY and an
	 * unmatched 5 gives UN_KNOWN.
	 */
	public static CodeType findEnum(int theCode){
		CodeType[] allValues = CodeType.values();
		for (CodeType type : allValues) {
			if(type.getCode() == theCode)
				return type;
		}
		return UN_KNOWN;
	}
}
