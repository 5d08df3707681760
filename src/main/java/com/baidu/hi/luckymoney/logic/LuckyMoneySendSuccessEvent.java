package com.baidu.hi.luckymoney.logic;

/**
 * @package com.baidu.hi.luckymoney.logic
 */

public class LuckyMoneySendSuccessEvent extends LuckyMoneyEvent {

}
