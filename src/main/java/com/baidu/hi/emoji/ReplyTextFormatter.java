/*
 * Turns message text into a Spannable in which each emoji name found in the text shows as an
 * image. One shared instance compiles a single regex for all emoji names. format escapes line
 * breaks and spaces into HTML, parses it with Html.fromHtml, finds the matches in the plain result
 * and sets an ImageSpan over each one, using the name's id from the emoji table. createQuoteBitmap
 * draws a quote or reply card and uses splitTextByWidth to wrap its text.
 */
package com.baidu.hi.emoji;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.baidu.hi.HiApplication;
import com.baidu.hi.R;
import com.baidu.hi.utils.CommonUtils;
import com.baidu.hi.utils.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplyTextFormatter {
	
	private final String[] emojiNames = EmojiTable.getEmojiNames();
	
	/**
	 * Maps each emoji name to the id given to ImageSpan. Every name the pattern can match must be
	 * a key here, since format unboxes the lookup without a null check.
	 */
	private final HashMap<String, Integer> emojiIds = EmojiTable.getEmojiIds();
	
	private final Pattern pattern;
	
	private static volatile ReplyTextFormatter instance;

	public static ReplyTextFormatter getInstance(){
		if(instance == null){
			synchronized (ReplyTextFormatter.class) {
				if(instance == null)
					instance = new ReplyTextFormatter();
			}
		}
		return instance;
	}
	
	private ReplyTextFormatter(){
		pattern = buildPattern();
	}
	
	/**
	 * Example: names {"a", "b"} build "(\Qa\E|\Qb\E|", and the trailing bar then becomes ")".
	 * Alternatives are tried left to right, so where one name is a prefix of a later one at the
	 * same position, the earlier one wins. The list must not be empty, or the opening parenthesis
	 * is what gets replaced.
	 */
	public Pattern buildPattern(){
		StringBuilder sb = new StringBuilder(emojiNames.length * 3);
        // Build a regex alternation of all emoji names, each one quoted.
        sb.append('(');
        for(String s : emojiNames){
        	sb.append(Pattern.quote(s)).append('|');
        }
        sb.replace(sb.length() - 1, sb.length(), ")");
        return Pattern.compile(sb.toString());
	}
	
	
	public CharSequence format(CharSequence text){
		// Line breaks become <br/> and spaces become &nbsp; so that Html.fromHtml keeps them. The
		// replace puts back the space that the whitespace pass took out of anchor tags.
		CharSequence replacedLineBreaks = StringUtil.lineBreakPattern.matcher(text).replaceAll("<br/>");
		CharSequence replacedWhiteSpaces = StringUtil.whitespacePattern.matcher(replacedLineBreaks).replaceAll("&nbsp;").replace("<a&nbsp;href=", "<a href=");
		CharSequence replacedText = Html.fromHtml(replacedWhiteSpaces.toString());
		CharSequence str = replacedText.subSequence(0, replacedText.length());
		// The builder starts from the plain string, so only the characters of the parsed HTML
		// carry over. The emoji offsets are found in this same string, which is why they line up
		// with the builder.
		String cntStr = str.toString();
		SpannableStringBuilder builder = new SpannableStringBuilder(cntStr);
		Matcher matcher = pattern.matcher(cntStr);
		List<ReplyOrQuote> list = new ArrayList<ReplyOrQuote>();
		while (matcher.find()) {
			Integer faceId = emojiIds.get(matcher.group());
			ReplyOrQuote replyOrQuote = new ReplyOrQuote();
			replyOrQuote.text = null;
			replyOrQuote.name = null;
			replyOrQuote.faceId = faceId.intValue();
			replyOrQuote.start = matcher.start();
			replyOrQuote.end = matcher.end();
			list.add(replyOrQuote);
		}
		if(!list.isEmpty()){
			for(ReplyOrQuote replyOrQuote : list){
				if(replyOrQuote.start <= builder.length() && replyOrQuote.end <= builder.length()){
					if(StringUtil.isNotBlank(replyOrQuote.name)){//回复
						builder.setSpan(new ImageSpan(HiApplication.context, createQuoteBitmap(replyOrQuote.text, replyOrQuote.name)),replyOrQuote.start, replyOrQuote.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}else if(StringUtil.isNotBlank(replyOrQuote.text) && StringUtil.isNull(replyOrQuote.name)){//单纯的引用
						builder.setSpan(new ImageSpan(HiApplication.context, createQuoteBitmap(replyOrQuote.text, null)),replyOrQuote.start, replyOrQuote.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}else if(replyOrQuote.faceId != 0){//表情
						builder.setSpan(new ImageSpan(HiApplication.context, replyOrQuote.faceId),replyOrQuote.start, replyOrQuote.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
			list.clear();
		}
        return builder; 
	}
	
	/**
	 * One match: its [start, end) offsets in the parsed text, plus what should replace them,
	 * either a face id or quote text with an optional name.
	 */
	static class ReplyOrQuote{
		
		int start;
		
		int end;
		
		/**
		 * 回复 -- 原内容
		 */
		String text;
		
		/**
		 * 回复 -- 对方的名字
		 */
		String name;
		int faceId;
		
		@Override
		public String toString() {
			return "ReplyOrQuote [start=" + start + ", end=" + end + ", text="
					+ text + ", name=" + name + ", faceId=" + faceId + "]";
		}
	}
	
	/**
	 * Draws a card half the screen wide, with a header row on top and quoteText wrapped below it.
	 * The header is the quote label, or the reply label followed by name. A null name picks the
	 * quote colors and label; any other name picks the reply ones.
	 */
	private Bitmap createQuoteBitmap(String quoteText, String name){
		float backTextSize = CommonUtils.dimenToPx(2, 15);
		float alphaBlueTextSize = CommonUtils.dimenToPx(2, 15);
		float paddingLeft = CommonUtils.dimenToPx(1, 2);
		float padding = CommonUtils.dimenToPx(1, 10);
		int displayWidth = (HiApplication.context.getResources().getDisplayMetrics().widthPixels/2);
		
		//纯白色，灰色
		Paint backTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		backTextPaint.setColor(Color.parseColor("#8f8f8f"));
		backTextPaint.setShadowLayer(1, 0, 1, Color.WHITE);
		backTextPaint.setSubpixelText(true);
		backTextPaint.setTextSize(backTextSize);
		
		//黑色
		Paint ubuntuBlackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ubuntuBlackPaint.setColor(Color.BLACK);
		ubuntuBlackPaint.setShadowLayer(1, 0, 1, Color.WHITE);
		ubuntuBlackPaint.setTextSize(alphaBlueTextSize);
		ubuntuBlackPaint.setSubpixelText(true);
		
		
		// The wrap width leaves padding on both sides plus 10 more; the reply header below wraps
		// 10 narrower again.
		String [] lineTexts = splitTextByWidth(quoteText, backTextPaint, displayWidth - 2 * padding - 10);
		/** 字体行数 */
		int lineNum = lineTexts.length;
		
		String text = "";
		
		Paint.FontMetrics textFontMetrics = ubuntuBlackPaint.getFontMetrics();
		int bottomDescent = (int) (Math.ceil(textFontMetrics.descent - textFontMetrics.top + textFontMetrics.leading) + 2);
		float backTextSizeHeigth = textFontMetrics.descent - textFontMetrics.ascent;
		
		Paint.FontMetrics backTextPaintFontMetrics = backTextPaint.getFontMetrics();
		float backLineHeight = backTextPaintFontMetrics.descent - backTextPaintFontMetrics.ascent;
		
		// Each body line height is cut to an int before multiplying, so 3 lines of 17.6 count as
		// 51, not 52.8. The header height and a fixed extra are then added.
		int height = Math.round(lineNum * (int) backLineHeight + bottomDescent + CommonUtils.dimenToPx(1, 10));
		// RGB_565 has no alpha channel, so the card is opaque; the full-area fill that follows
		// sets its background.
		WeakReference<Bitmap> weakReference = new WeakReference<Bitmap>(Bitmap.createBitmap(displayWidth, height, Bitmap.Config.RGB_565));// 使用weakReference回收
		Canvas canvas = new Canvas(weakReference.get());
		RectF areaRectF = new RectF();
		areaRectF.set(0, 0, displayWidth, height);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		if(name == null){
			paint.setColor(Color.parseColor("#e1f8d1"));
		}else{
			paint.setColor(Color.parseColor("#ecfafd"));
		}
		canvas.drawRect(areaRectF, paint);

		Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = canvas.getClipBounds();
		// Clip bounds cover the whole bitmap, and their right and bottom edges are exclusive.
		// Pulling them in by one keeps the stroke's right and bottom sides on the bitmap.
		rect.bottom--;
		rect.right--;
		if(name == null){
			strokePaint.setColor(Color.parseColor("#c2eda5"));
		}else{
			strokePaint.setColor(Color.parseColor("#bfd5e6"));
		}
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);
		canvas.drawRect(rect, strokePaint);
		
		if(name == null){
			text = HiApplication.context.getResources().getString(R.string.quote);
			canvas.drawText(text, 0 + paddingLeft, backTextSizeHeigth,ubuntuBlackPaint);
		}else{
			String replyStr = HiApplication.context.getResources().getString(R.string.reply);
			String strAll = replyStr + name;
			String [] lineTextsName = splitTextByWidth(strAll, ubuntuBlackPaint, displayWidth - 2 * padding - 10 - 10);
			// A name too long for one header line is cut to its first wrapped piece plus an
			// ellipsis.
			if(lineTextsName.length > 1){
				strAll = lineTextsName[0] + "…";
				canvas.drawText(strAll, 0 + paddingLeft, backTextSizeHeigth,ubuntuBlackPaint);
			}else
				canvas.drawText(strAll, 0 + paddingLeft, backTextSizeHeigth,ubuntuBlackPaint);
		}
		
		float beginY = CommonUtils.dimenToPx(1, 4) + (bottomDescent + backLineHeight);
		for(String s : lineTexts){
			// Slots can stay null because splitTextByWidth sizes its array from the total width
			// and may fill fewer lines than that.
			if(s == null) continue;
			canvas.drawText(s, 0 + padding,beginY, backTextPaint);
			beginY += backTextPaintFontMetrics.leading + backLineHeight;
		}
		
		canvas.save(Canvas.ALL_SAVE_FLAG);  
		canvas.restore();
		return weakReference.get();
	}

	/**
	 * 根据指定的画笔，将文字按指定的宽度截取
	 * @param text 文字
	 * @param paint 画笔
	 * @param viewWidth 指定的文字宽度
	 * @return 截取后的文字数组
	 */
	private String [] splitTextByWidth(String text, Paint paint, float viewWidth){
		int length = text.length();
        int breakIndex = 0;
        int lineIndex = 0;
        
        float width = paint.measureText(text);
        String []lineText ;
        if(width <= viewWidth){
        	lineText = new String[]{text};
        	return lineText;
        }
        int lineCount = (int) Math.ceil(width / viewWidth);
        lineText = new String[lineCount];
        int end = 1;
		while (breakIndex < length){
        	if(paint.measureText(text, breakIndex, end) > viewWidth){
        		lineText[lineIndex++] = (String) text.subSequence(breakIndex, end);
        		breakIndex = end;
        	}
        	// Reaching the end of the text stores whatever remains since the last break as the
        	// final line.
        	if(end == length){
        		lineText[lineIndex] = (String) text.subSequence(breakIndex, end);
        		break;
        	}
	        end++;
        }
		return lineText;
	}
}
