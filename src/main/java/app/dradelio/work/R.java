package app.dradelio.work;

public final class R {
  private R() {}
  public static final class drawable {
    private drawable() {}
    public static int work_ic_notify = 2130968634;
    public static int work_widget_bg = 2130968637;
    public static int work_chk_bg = 2130968633;
    public static int work_check_circle = 2130968632;
    public static int work_plus_bg = 2130968635;
    public static int work_req_bg = 2130968636;
    public static int work_assign_bg = 2130968631;
  }
  public static final class id {
    private id() {}
    public static int empty = 2131034187;
    public static int plus = 2131034213;
    public static int itemDue = 2131034201;
    public static int title = 2131034244;
    public static int recBar = 2131034214;
    public static int calEmpty = 2131034169;
    public static int record = 2131034217;
    public static int calText = 2131034179;
    public static int chkCount = 2131034182;
    public static int list = 2131034206;
    public static int itemTitle = 2131034202;
    public static int calCheck = 2131034168;
    public static int calTitle = 2131034181;
    public static int reqCount = 2131034218;
    public static int calHeadCount = 2131034171;
    public static int recClock = 2131034215;
    public static int calList = 2131034175;
    public static int calPlus = 2131034177;
    public static int calHeadText = 2131034172;
    public static int calHead = 2131034170;
    public static int itemBulb = 2131034199;
    public static int calItemSub = 2131034173;
    public static int calBody = 2131034167;
    public static int recStop = 2131034216;
    public static int calRecord = 2131034178;
    public static int calTime = 2131034180;
    public static int calNow = 2131034176;
    public static int calAssign = 2131034165;
    public static int itemCheck = 2131034200;
    public static int assign = 2131034152;
    public static int calItemTitle = 2131034174;
    public static int calBar = 2131034166;
  }
  public static final class layout {
    private layout() {}
    public static int work_cal_widget = 2131165200;
    public static int work_widget_item = 2131165202;
    public static int work_widget = 2131165201;
    public static int work_cal_item = 2131165199;
  }
  public static final class string {
    private string() {}
    public static int work_widget_desc = 2131361829;
    public static int work_cal_widget_desc = 2131361828;
  }
  public static final class style {
    private style() {}
    public static int WorkQuickAdd = 2131427340;
  }
  public static final class xml {
    private xml() {}
    public static int work_cal_widget_info = 2131558409;
    public static int work_task_widget_info = 2131558410;
  }
}
