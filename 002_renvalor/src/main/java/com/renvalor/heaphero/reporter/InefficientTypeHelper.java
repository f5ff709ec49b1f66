package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns the clusters of problem objects into the "who is holding them" chains of the heap report.
 */
public class InefficientTypeHelper {
	private static final Logger s_logger = LogManager.getLogger(InefficientTypeHelper.class);

	/**
	 * One chain per cluster whose wasted memory reaches the generator's minReportedSize, in the
	 * order of the clusters (largest class first, largest cluster first within it).
	 */
	public static List<ReferenceChain> buildReferenceChains(ReportGenerator generator, HeapStats hs,
			List<FinalObjCluster>[] clusters, ProblemType pt) {
		List<ReferenceChain> chains = new ArrayList<>();
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
		for (List<FinalObjCluster> list : clusters) {
			for (FinalObjCluster cluster : list) {
				if (cluster.ovhd < generator.minReportedSize) {
					continue;
				}
				ReferenceChain chain = new ReferenceChain();
				chain.setClassName(cluster.objClazz.humanFriendlyName);
				chain.setObjects(nf.format(cluster.nObjs));
				chain.setSize(BytesFormatter.toStringInputInBytes(cluster.ovhd));
				chain.setPercentage(generator.f.percentText(cluster.ovhd));
				List<String[]> rows = new ArrayList<>();
				rows.add(new String[] { chain.getClassName(), chain.getObjects(), chain.getSize(), chain.getPercentage() });
				for (String step : cluster.referrers) {
					rows.add(new String[] { step });
				}
				chain.actualData = rows;
				chains.add(chain);
			}
		}
		s_logger.info(chains.size() + " reference chains of " + pt);
		return chains;
	}
}
