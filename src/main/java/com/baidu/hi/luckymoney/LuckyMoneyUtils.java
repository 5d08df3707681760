/*
 * Validates and formats amounts typed on the lucky money send screens. validateInput checks a
 * recipient count and total against the given limits and a fixed cap of 200 per recipient,
 * returning flags, a result code, and the parsed count and total in LuckyMoneyResult. checkAmount
 * does the same for a single amount. formatMoney and parseMoney truncate to two decimals with
 * BigDecimal for display and sending.
 */
package com.baidu.hi.luckymoney;

import com.baidu.hi.luckymoney.logic.LuckyMoneyDetailsItem;
import com.baidu.hi.utils.StringUtil;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class LuckyMoneyUtils {


    private static final Pattern INTEGER_PATTERN = Pattern.compile("^[-\\+]?[\\d]*$");

    private static final Pattern DECIMAL_PATTERN = Pattern.compile("^[-\\+]?[.\\d]*$"); // 包括小数的

    /**
     * 检查输入是否符合规则
     */
    public static LuckyMoneyResult validateInput(final String number /* 发起人数*/, final String money /* 总金额*/, final int limitLikeNum, final float limitAverageMoney, final int limitTotalMoney) {

        // An empty field counts as valid for colouring, but isSender below still needs both fields
        // filled.
        final LuckyMoneyResult result = new LuckyMoneyResult();
        /*
         * 单个输入合法性判断
         */
        int num = 0;
        float totalMoney = 0;
        /*单个输入合法性判断*/
        /*number*/
        if (StringUtil.isNull(number)) {
            result.isOpenable = true;
        } else { // 有值的情况
            // Text that is not an integer throws NumberFormatException here. num stays 0 when the
            // field is empty.
            num = Integer.parseInt(number);
            if (num <= 0) {
                result.isOpenable = false;
                result.resultCode = 8;
            } else if (num > limitLikeNum) {
                result.isOpenable = false;
                result.resultCode = 7;
            } else {
                result.isOpenable = true;
            }
        }
        /*money*/
        if (StringUtil.isNull(money)) { // 没有输入，则认为合法，改变发红包按钮的状态
            result.isLikeable = true;
        } else {// 非空字符
            if (money.equals(".")) { // 单个小数点，不合法
                result.isLikeable = false;
            } else {
                // 如果是小数点开头，补0
                String validateMoney = money;
                // A leading point is prefixed with 0, so ".5" becomes "0.5".
                if (validateMoney.startsWith(".")) {
                    validateMoney = "0" + validateMoney;
                }
                totalMoney = Float.parseFloat(validateMoney);

                // The total must be at least the per-recipient minimum (code 4) and at most
                // limitTotalMoney (code 3).
                if (totalMoney < limitAverageMoney) {
                    result.isLikeable = false;
                    result.resultCode = 4;
                } else if (totalMoney > limitTotalMoney) {
                    result.isLikeable = false;
                    result.resultCode = 3;
                } else {
                    result.isLikeable = true;
                }
            }
        }

        /*
         * 总的合法规则判断
         */
        if (result.isOpenable && result.isLikeable && StringUtil.isNotBlank(number)
                && StringUtil.isNotBlank(money)) {
            // 规则1： 总金额 / 发起人数  >= limitAverageMoney
            if (!isAverageAllowed(num, totalMoney, limitAverageMoney)) {
                // Reached only with a positive count, so the division is never by zero. For
                // example, 10 recipients and a total of 0.05 give 0.005, which is below a 0.01
                // minimum, so the code is 5.
                result.resultCode = 5;
                result.isLikeable = false;
            }
            // 规则2： 总金额 / 发起人数  <= 200 元
            if (!isWithinLimit(num, totalMoney)) {
                // This is set after rule 1, so if both rules fail, code 6 is kept. For example, 3
                // recipients and 1000 give about 333.3, which is above 200.
                result.resultCode = 6;
                result.isLikeable = false;
            }
        }

        if (result.isOpenable && result.isLikeable && StringUtil.isNotBlank(number)
                && StringUtil.isNotBlank(money)) { // 输入框合法性检查

            // Sending needs both fields non-blank and every check passed. An empty field on its
            // own never sets a code.
            result.isSender = true;
        }

        // The parsed total and count are returned even when invalid, so callers can show what was
        // typed.
        result.money = totalMoney;
        result.num = num;

        return result;
    }

    /**
     * 检查输入是否正确
     *
     * @param money           输入的红包中金额的合法性
     * @param limitTotalMoney 金额上限
     * @return {@link LuckyMoneyResult}
     */
    public static LuckyMoneyResult checkAmount(final String money, final int limitTotalMoney) {

        // Single-amount variant: the count is fixed at 1, and the total must lie between 0.01
        // (code 2) and limitTotalMoney (code 1). No per-recipient rules apply.
        final LuckyMoneyResult result = new LuckyMoneyResult();

        int num = 1;
        float totalMoney = 0;
        /*money*/
        if (StringUtil.isNull(money)) { // 没有输入，则认为合法，改变发红包按钮的状态
            result.isLikeable = true;
        } else {// 非空字符
            if (money.equals(".")) { // 单个小数点，不合法
                result.isLikeable = false;
            } else {
                // 如果时小数点开头，补0
                String validateMoney = money;
                if (validateMoney.startsWith(".")) {
                    validateMoney = "0" + validateMoney;
                }
                totalMoney = Float.parseFloat(validateMoney);
                if (totalMoney < 0.01f) {
                    result.isLikeable = false;
                    result.resultCode = 2;
                } else if (totalMoney > limitTotalMoney) {
                    result.isLikeable = false;
                    result.resultCode = 1;
                } else {
                    result.isLikeable = true;
                }
            }
        }

        if (result.isLikeable
                && StringUtil.isNotBlank(money)) { // 输入框合法性检查

            result.isSender = true;
        }

        result.money = totalMoney;
        result.num = num;

        return result;
    }

    /**
     * 规则1： 总金额 / 发起人数  >= limitAverageMoney  是否合法
     *
     * @param num               发起人数
     * @param totalMoney        总金额
     * @param limitAverageMoney 平局金额
     * @return 合法返回true
     */
    private static boolean isAverageAllowed(final int num, final float totalMoney, final float limitAverageMoney) {
        // totalMoney is a float, so this is float division even though num is an int.
        return totalMoney / num >= limitAverageMoney;
    }


    /**
     * 规则2： 总金额 / 发起人数  <= 200 元  是否合法
     *
     * @param num        发起人数
     * @param totalMoney 总金额
     * @return 合法返回true
     */
    private static boolean isWithinLimit(final float num, final float totalMoney) {
        // This 200 matches the figure the fragment shows in its code-6 warning.
        return totalMoney / num <= 200f;
    }

    public static String formatMoney(final String money) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.CHINA); // ¥#,##0.00

        // new BigDecimal throws NumberFormatException for text that is not a number, such as an
        // empty string.
        BigDecimal decimal = new BigDecimal(money);

        // ROUND_DOWN truncates toward zero, so 12.349 shows as 12.34 and is never rounded up to
        // 12.35.
        BigDecimal validateMoney = decimal.setScale(2, BigDecimal.ROUND_DOWN);
        return format.format(validateMoney);
    }

    public static float parseMoney(String money) {
        BigDecimal decimal = new BigDecimal(money);

        // Truncated the same way before conversion, so "0.019" becomes 0.01. The float result may
        // not hold the decimal value exactly.
        BigDecimal validateMoney = decimal.setScale(2, BigDecimal.ROUND_DOWN);


        return validateMoney.floatValue();
    }

    public static List<LuckyMoneyDetailsItem> toList(LuckyMoneyDetailsItem[] items) {
        // The list is sized to the array and copies its elements in order. A null array throws
        // NullPointerException.
        List<LuckyMoneyDetailsItem> list = new ArrayList<>(items.length);
        Collections.addAll(list, items);
        return list;
    }
}
