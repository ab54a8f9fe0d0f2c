package app.meldetia;

public class QuickActivity extends app.dradelio.fin.FinQuick {}
