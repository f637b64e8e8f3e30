/*
 * Gives the member range of org dimensions: the constructor's orgs, plus all enabled descendants
 * when containSub is set.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 组织维度成员范围：所选组织，containSub时含其下级已启用组织
 */
public class AnalysisOrgMemberStrategy implements DimensionMemberStrategy {
    private final List<Long> orgIds;
    private final boolean containSub;

    public AnalysisOrgMemberStrategy(List<Long> orgIds, boolean containSub) {
        this.orgIds = orgIds;
        this.containSub = containSub;
    }

    @Override
    public boolean support(Dimension dimension) {
        return dimension.getDimType().isOrgDim();
    }

    @Override
    public List<Object> getMemberIds(Dimension dimension, TemplateDim templateDim) {
        // The template dimension is ignored; the range depends only on the constructor's settings.
        return getMemberIds(dimension);
    }

    public List<Object> getMemberIds(Dimension dimension) {
        Map<Long, DimMember> memberMap = dimension.getAllDimMemberList().stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));
        // The LinkedHashSet removes repeats but keeps first-seen order. For example, selecting A
        // and its child B with containSub lists B only once, at its first visit.
        Set<Object> memberIds = new LinkedHashSet<>();
        for (Long orgId : orgIds) {
            DimMember member = memberMap.get(orgId);
            // Ids not found in this dimension are skipped without error.
            if (member != null) {
                addMember(member, memberIds);
            }
        }
        return new ArrayList<>(memberIds);
    }

    private void addMember(DimMember member, Set<Object> memberIds) {
        memberIds.add(member.getId());
        if (containSub) {
            // Walks the tree depth-first and skips a disabled child together with its whole
            // subtree; the selected orgs themselves are added even when disabled.
            member.getChildren().stream().filter(DimMember::isEnable).forEach(child -> addMember(child, memberIds));
        }
    }
}
