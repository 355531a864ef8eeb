package com.elnolio.app.ui.screen.reading

import com.elnolio.app.data.model.Candidate

// 按名单顺位（seq）升序
fun candidateListForPicker(all: List<Candidate>): List<Candidate> =
    all.sortedBy { it.seq }
