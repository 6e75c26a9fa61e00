package kd.tmc.tda.report.synthesis;

import static kd.tmc.tda.report.ReportLines.qing;
import static kd.tmc.tda.report.ReportLines.row;
import static kd.tmc.tda.report.ReportLines.values;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import host.ReportHost;

/**
 * The synthesis jobs of jobs.md at 2024-06-30 on stubs/data/sample.json: the cash and debt figures of the cash and finance
 * modules, the group's May and April liquidity records (net assets 42,000,000 / 41,000,000, equity 6,000,000, asset-liability
 * ratio 55 % / 54 %) and its 2024 budget (interest-bearing debt 25,000,000, net assets 40,000,000, asset-liability ratio 60 %).
 */
public class SynthesisJobsTest {

    private static final String TABLE = "synthesis.qing.data.SynthesisDiagramTableDataPlugin";

    @Before
    public void loadSample() {
        // loadData empties the store before loading, so each test starts from the sample data
        // alone.
        ReportHost.loadData("stubs/data/sample.json");
    }

    private static List<String> kpis(String... more) {
        return qing("tda_synthesisqing", "synthesis.qing.data.SynthesisQingRptDataPlugin", more);
    }

    @Test
    public void kpiTable_SYN1() {
        List<String> lines = kpis();
        // Total is domestic plus foreign, 19,440,000 + 2,840,000 = 22,280,000; against the
        // 25,000,000 budget that leaves -2,720,000.
        assertEquals(Arrays.asList("22280000", "19440000", "2840000", "25000000", "-2720000"),
            values(row(lines, "project", "IDA"), "currmonthtotal", "currmonthdomestic", "currmonthforeign", "budget", "relbudget"));
        // The change is 42,000,000 - 41,000,000 = 1,000,000; over last month's base that is about
        // 0.0244, shown to two places as 0.02.
        assertEquals(Arrays.asList("42000000", "41000000", "1000000", "0.02"), values(row(lines, "project", "NA"), "currmonthtotal", "lastmonthtotal",
            "changeamt", "changerate"));
        List<String> table = qing("tda_synthesisqing", TABLE);
        Map<String, String> adr = row(table, "project", "资产负债率");
        // The budget gap is the month's ratio less the budget's, 55 % - 60 % = -5 %.
        assertEquals(Arrays.asList("55.00%", "54.00%", "60.00%", "-5.00%", "--"), Arrays.asList(adr.get("currmonthtotal"), adr.get("lastmonthtotal"),
            adr.get("budget"), adr.get("relbudget"), adr.get("currmonthdomestic")));
        // the table's second reading comes from the month's saved summary; both are dated the first of the month shown
        Map<String, String> saved = row(qing("tda_synthesisqing", TABLE), "project", "资产负债率");
        assertEquals(Arrays.asList("55.00%", "2024-06-01"), Arrays.asList(saved.get("currmonthtotal"), saved.get("bizdate")));
        assertEquals("2024-06-01", adr.get("bizdate"));
        assertEquals("--", row(table, "project", "资金总额").get("budget"));
    }

    @Test
    public void missingMonthAndZeroBase_SYN1() {
        // no July records: the table falls back to May
        assertEquals("0.55", values(row(kpis("querydate=2024-08-15"), "project", "ADR"), "currmonthtotal").get(0));
        // East Co has no net assets: no change rate over a zero base
        assertEquals(Arrays.asList("0", "0"), values(row(kpis("org=G01"), "project", "NA"), "lastmonthtotal", "changerate"));
    }

    @Test
    public void leverageTrend_SYN2() {
        List<String> lines = qing("tda_synthesisqing", "synthesis.qing.data.SynthesisQingChartDataPlugin");
        assertEquals(Arrays.asList("22280000", "6000000", "55", "52", "60"), values(row(lines, "dateCol", "2024-05"), "intdebtamt", "equityamt",
            "assetsdebtrate", "intdebtequityrate", "assetscordon"));
        assertEquals(Arrays.asList("48", "27"), values(row(lines, "dateCol", "2022"), "assetsdebtrate", "intdebtrate"));
        // This row takes its interest-bearing debt from the 2024 budget, not from a month's
        // records.
        assertEquals("25000000", values(row(lines, "dateCol", "年底预算"), "intdebtamt").get(0));
    }
}
