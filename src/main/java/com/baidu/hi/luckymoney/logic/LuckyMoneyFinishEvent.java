package com.baidu.hi.luckymoney.logic;

/**
 * Posted when finishing a "like" red envelope has succeeded or failed.
 */
public class LuckyMoneyFinishEvent extends LuckyMoneyEvent {
}
