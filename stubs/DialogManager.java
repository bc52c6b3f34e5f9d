/*
 * Steps a purchase dialog through modes: start opens the list and clears eventId, close turns mode
 * 2 into 3 and others into 0, and confirm sets eventId only when paid.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 计费替身（stand-in）：短信点播服务的购买对话框。真实的计费服务不在本工程内，
 * 此替身只走对话框的各个模式，并且总是回答“未付费”：确认后停在未付费页，eventId 为 -1，不发放任何奖励。
 * 只有测试自己的调用（paid = true）才能让它回答已付费。
 */
public class DialogManager {

	public final int modeAccepted = 2;
	public final int modeFinished = 4;
	/** 结束页：按确定返回 */
	public final int modeIdle = 5;
	/** 0 未开始，1 选项列表，2 已接受，3 确认/取消，4 已付费待发放，5 结束页 */
	public int mode;
	public int eventId = -1;
	/** 只由测试置为 true */
	boolean paid;
	private int item;
	private int option;

	private static final String[] OFFERS = { "购买金币：立即获得10000金币", "装备礼包：获得两件装备", "双倍经验：杀怪经验加倍",
			"复活：获得5次原地复活", "开启通路：打开前往下一场景的道路" };

	public String getText(int i) {
		return OFFERS[i] + "#r#r点播一次，信息费2元，通过短信扣取。";
	}

	public void start(int item, int option) {
		this.item = item;
		this.option = option;
		eventId = -1;
		mode = 1;
	}

	public void prevOption() {
		option = option == 0 ? 1 : 0;
	}

	public void nextOption() {
		prevOption();
	}

	public void close() {
		mode = mode == modeAccepted ? 3 : 0;
	}

	public void confirm() {
		if (paid) {
			eventId = item;
			mode = modeFinished;
		} else {
			mode = modeIdle;
		}
	}

	public void cancel() {
		mode = 0;
	}

	public void draw(Graphics g) {
		int w = GameCanvas.screenWidth;
		g.setColor(0xffffff);
		if (mode == 1) {
			g.drawString(OFFERS[item].substring(0, OFFERS[item].indexOf('：')), w / 2, 40, Graphics.TOP | Graphics.HCENTER);
			g.drawString((option == 0 ? "> " : "") + "点播", w / 2, 100, Graphics.TOP | Graphics.HCENTER);
			g.drawString((option == 1 ? "> " : "") + "资费2元", w / 2, 130, Graphics.TOP | Graphics.HCENTER);
		} else if (mode == 3) {
			g.drawString("将发送1条短信，信息费2元", w / 2, 100, Graphics.TOP | Graphics.HCENTER);
			g.drawString("确认发送？", w / 2, 130, Graphics.TOP | Graphics.HCENTER);
		} else if (mode == modeIdle) {
			g.drawString(eventId == -1 ? "未付费，点播未成功" : "点播成功", w / 2, 120, Graphics.TOP | Graphics.HCENTER);
		}
		g.drawString("确定", 25, GameCanvas.screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
		g.drawString("返回", w - 25, GameCanvas.screenHeight - 25, Graphics.TOP | Graphics.HCENTER);
	}
}
