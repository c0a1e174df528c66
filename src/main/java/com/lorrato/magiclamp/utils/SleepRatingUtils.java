/*
 * Scores a night of sleep from an array of 30-second stage codes (1 deep, 2 light, 3 shallow, 4
 * REM, 5 awake) and prints and stores the results. assessment is the entry point: reading first
 * fills the static per-stage counters, and nightSleepRating and the minute totals then read them,
 * so reading must run before either. The recording length picks long-night scoring, a short-night
 * summary or a nap summary. For long nights, sleepOnSet and sleepOff bound the sleep window and
 * wakeTimes counts awakenings inside it before eight part-scores are summed. detectNextStage then
 * walks stage changes that last ten epochs, and stageLength and eachStageAssess rate each
 * deep-sleep run.
 */
package com.lorrato.magiclamp.utils;

public class SleepRatingUtils {
	/**
	 * Epoch counts from the latest reading call; this static state is shared and each call
	 * overwrites it.
	 */
	static int wake_num = 0;
	static int REM_num = 0;
	static int NREM1_num = 0;
	static int NREM2_num = 0;
	static int NREM3_num = 0;
	
	// 睡眠分期结果，总结了睡眠的时间，各期时间，并对夜间睡眠评分
	
	/**
	 * 
	 * @param st 每30秒一个分期：1为深睡，2为轻睡，3为浅睡，4为快速眼动，5为清醒
	 */
	static void assessment(int[] st) { 
		
		int N = st.length;
        double REM = 0.0;
        double NREM3 = 0.0;
		reading( st);// 统计清醒、深睡、轻睡、浅睡、快速眼动的时间
		double NREM2;
        double NREM1;
		int night_flag;
	
		// 480 epochs is 4 hours at 30 s each, so arrays of 181 to 479 epochs reach the short-night
		// branch because longer ones are caught here first.
		if (N >= 240 * 2) {
			night_flag = 1;  // Night(long)
		} else if (N <= 600&& N > 90 * 2) {
			night_flag = 2;  // Night(short)
		} else {
			night_flag = 3;  // Nap
		}
		
		switch (night_flag) { 
			case 1: {
				int start_index = sleepOnSet(st, N);
				int end_index = sleepOff(st, N, start_index);
				int wakeTimes = wakeTimes(st, start_index, end_index);
				int marks = nightSleepRating(st, start_index, end_index, N, wakeTimes);
				/*列出睡眠开始、结束，清醒次数，最终得分*/
				System.out.println("The starting number:" + start_index);
				System.out.println("The ending number:" + end_index);
				System.out.println("wakeTimes:" + wakeTimes);
				System.out.println("The marks:" + marks); 
				if (marks >= 80)
					System.out.println("您的睡眠质量很优秀");
				else if (marks >= 60 && marks < 80)
					System.out.println("您的睡眠良好");
				else
					System.out.println("您的睡眠一般");
				
				if(marks > 99) marks = 99;
				CommonUtil.getSp().edit().putInt("LAST_LAST_SCORE", marks).commit();
			
				// 统计进入其它各期的情况
			int lastend_index = 1;
				int m = 5;
				while (true) {
					lastend_index = detectNextStage(st, N, lastend_index, m);
					// 0 is detectNextStage's not-found result and ends the walk.
					if (lastend_index == 0)
						break;
					m = st[lastend_index];
					disp(lastend_index, m); // 显示各期的状态变化
					// Only deep-sleep runs are rated; eachStageAssess prints its verdict and the
					// returned string is not used here.
					if (m == 1) { // m==1表示进入深度睡眠期
						int stageLength = stageLength(st, N, lastend_index, m);
						eachStageAssess(stageLength);
					}
				}
				
			 // Two epochs make a minute, e.g. 250 deep epochs give 125.0 minutes.
			 REM = REM_num * 1.0 / 2.0;
				 NREM3 = NREM3_num * 1.0 / 2.0;
				 NREM2 = NREM2_num * 1.0 / 2.0;
				 NREM1 = NREM1_num * 1.0 / 2.0;
				System.out.println("您的浅睡时间为：" + NREM1 + "分钟！");
				System.out.println("您的轻睡时间为：" + NREM2 + "分钟！");
				System.out.println("您的深睡时间为：" + NREM3 + "分钟！");
				System.out.println("您的快速眼动时间为：" + REM + "分钟！");
				
				CommonUtil.getSp().edit().putFloat("DEEP_SLEEP", (float) NREM3).commit();
				CommonUtil.getSp().edit().putFloat("DREAM_TIME", (float) REM).commit();
				// Returns early because this case has already stored both values; the writes after
				// the switch serve the short-night and nap cases.
				return;
			}
			case 2: {
			 REM = REM_num * 1.0 / 2.0;
				NREM3 = NREM3_num * 1.0 / 2.0;
				NREM2 = NREM2_num * 1.0 / 2.0;
				NREM1 = NREM1_num * 1.0 / 2.0;
				System.out.println("您的睡眠时间不够4个小时，将不进入评分系统!!");
				System.out.println("您的浅睡时间为：" + NREM1 + "分钟！");
				System.out.println("您的轻睡时间为：" + NREM2 + "分钟！");
				System.out.println("您的深睡时间为：" + NREM3 + "分钟！");
				System.out.println("您的快速眼动时间为：" + REM + "分钟！");
				break;
			 }
			case 3: {	
				 REM = REM_num * 1.0 / 2.0;
					 NREM3 = NREM3_num * 1.0 / 2.0;
					 NREM2 = NREM2_num * 1.0 / 2.0;
					 NREM1 = NREM1_num * 1.0 / 2.0;
					System.out.println("您的小睡浅睡时间为：" + NREM1 + "分钟！");
					System.out.println("您的小睡轻睡时间为：" + NREM2 + "分钟！");
					System.out.println("您的小睡深睡时间为：" + NREM3 + "分钟！");
					System.out.println("您的小睡快速眼动时间为：" + REM + "分钟！");
					break;
			 }
		}
		CommonUtil.getSp().edit().putFloat("DEEP_SLEEP", (float) NREM3).commit();
		CommonUtil.getSp().edit().putFloat("DREAM_TIME", (float) REM).commit();
	}
	
	
	/**
	 *       统计各个状态的时间情况
	 */
	static void reading(int st[]) {
		// Counters are reset so repeated calls do not add up; codes outside 1–5 are counted
		// nowhere.
		wake_num = 0;
		REM_num = 0;
		NREM1_num = 0;
		NREM2_num = 0;
		NREM3_num = 0;
		
		for (int i = 0; i < st.length; i++) {
			switch (st[i]) {
			case 1:
				NREM3_num++;
				break;
			case 2:
				NREM2_num++;
				break;
			case 3:
				NREM1_num++;
				break;
			case 4:
				REM_num++;
				break;
			case 5:
				wake_num++;
				break;
			}
		}
	
	}
	
	
	
	/**
	 *        int start_index,int end_index,睡眠开始、结束位置
	 *        int N   为总时间长度    
	 */
	static int nightSleepRating(int st[], int start_index, int end_index, int N,int wakeTimes) {
		double marks1;
		double marks2;
		double marks3;
		double marks4;
		double marks5;
		double marks6;
		double marks7;
		double marks8;
		
		 int lat_to_NREM3 = 0;
		 int lat_to_REM = 0;
		int NREM3_thre1 = 125;
		int NREM3_thre2 = 60;
		int REM_thre1 = 300;
		int REM_thre2 = 160;

		 
		 
		// Counts epochs from onset to the first run of three deep epochs; with no such run the
		// count is N - 2 - start_index.
		for (int i = start_index; i < N - 2; i++) {
			if ((st[i] == 1) && (st[i + 1] == 1) && (st[i + 2] == 1))
				break;
			else
				lat_to_NREM3++;
		}// 睡眠启动至首次出现深睡的时间
		
		for (int i = start_index; i < N - 3; i++) {
			if ((st[i] == 4) && (st[i + 1] == 4) && (st[i + 2] == 4) && (st[i + 3] == 4))
				break;
			else
				lat_to_REM++;
		} // 睡眠启动至首次出现快速眼动的时间
		
		// NREM3_num即深睡时段数，每5分钟加1分
		if ((NREM3_num > NREM3_thre1) && (NREM3_num <= (NREM3_thre1 + 100))) {
			// Above 125 deep epochs and up to 225 this gives 35–45, e.g. 185 gives 35 + 60/10 =
			// 41; from 61 to 125 it rises linearly from about 15 to 30 (90 gives about 21.9), up
			// to 60 from 0 to 15, and above 225 it is 45.
			marks1 = 35 + Math.floor((NREM3_num - NREM3_thre1) / 10);
		} else if ((NREM3_num <= NREM3_thre1) && (NREM3_num > NREM3_thre2)) {
			marks1 = 15 + (NREM3_num - NREM3_thre2) * (15.0 / (NREM3_thre1 - NREM3_thre2));
		} else {
			if (NREM3_num <= NREM3_thre2) {
				marks1 = NREM3_num * (15.0 / NREM3_thre2);
			} else
				marks1 = 45;
		}
		
		// start_index counts epochs, so 10 epochs are 5 minutes.
		if (start_index < 10) { // 睡眠启动≤5min，得4分
			marks2 = 4;
		} else {
			if ((start_index >= 10) && (start_index < 30)) { // 睡眠启动>5min且≤15min得3分
				marks2 = 3;
			} else {
				if ((start_index >= 30) && (start_index <= 60)) { // 睡眠启动>15min且≤30min得2分
					marks2 = 2;
				} else
					marks2 = 0;
			}
		}
		
		if (wakeTimes <= 1) {
			marks3 = 4; // 睡眠中清醒的次数≤1次得4分
		} else {
			if ((wakeTimes > 1) && (wakeTimes <= 3)) { // 睡眠中清醒的次数>1次且≤3次得3分
				marks3 = 3;
			} else {
				if (wakeTimes == 4) { // 睡眠中清醒的次数=4次得1分
					marks3 = 1;
				} else
					marks3 = 0;
			}
		}
		
		
		
		// More than 300 REM epochs (150 min) scores 0, 161–300 scores 3, and 160 or fewer scores
		// 4.
		if (REM_num > REM_thre1) {
			marks4 = 0;	
		} else {
			if ((REM_num > REM_thre2) && (REM_num <= REM_thre1))
				marks4 = 3;
			else
				marks4 = 4;
		} // 快速眼动时间
		if (lat_to_NREM3 < 20) { // 睡眠启动至首次出现深睡的时间<10min得5分
			marks5 = 5;
		} else {
			if ((lat_to_NREM3 >= 20) && (lat_to_NREM3 < 80)) {
				// Loses a point per 12 epochs past 20, e.g. a latency of 50 gives 5 - 30/12 = 3.
				marks5 = 5 - Math.floor((lat_to_NREM3 - 20) / 12);
			} else
				marks5 = 0;
		}
		
		// A first four-epoch REM run more than 140 epochs (70 min) after onset earns 3.
		if (lat_to_REM > 140) {
			marks6 = 3;
		} else {
			if (lat_to_REM <= 140)
				marks6 = 2;
			else
				marks6 = 0;
		}
		
		// 2 points when the sleep window covers over 90% of the recording.
		if ((end_index - start_index) / (N * 1.0) > 0.9) {
			marks7 = 2;
		} else
			marks7 = 0;
		
		// 840 epochs is 7 hours; shorter windows scale linearly, e.g. 420 epochs give 420 * 30 /
		// 840 = 15.0.
		if (end_index - start_index > 240 * 3.5) {
			marks8 = 30;
		} else
			marks8 = (end_index - start_index) * 30 / (240 * 3.5);
		
		System.out.println("marks1:" + marks1);
		System.out.println("marks2:" + marks2);
		System.out.println("marks3:" + marks3);
		System.out.println("marks4:" + marks4);
		System.out.println("marks5:" + marks5);
		System.out.println("marks6:" + marks6);
		System.out.println("marks7:" + marks7);
		System.out.println("marks8:" + marks8);
		
		// Summing the part maxima gives 45 + 4 + 4 + 4 + 5 + 3 + 2 + 30 = 97; the sum is truncated
		// to an int and also kept in CommonUtil.todayCore.
		int marks = (int) (marks1 + marks2 + marks3 + marks4 + marks5 + marks6
				+ marks7 + marks8);
		CommonUtil.todayCore = marks;
		return marks;
	}


	
// 睡眠开始：第一个其后连续5个时段都不是清醒的位置
	static int sleepOnSet(int st[], int N) {
		int i;
		// Returns the first index that starts five non-wake epochs; if there is none, the loop
		// ends and N - 5 is returned.
		for (i = 0; i < N - 5; i++) {
			if ( (st[i] != 5)&&(st[i+1] != 5)&&(st[i+2] != 5)
					&&(st[i+3] != 5)	&&(st[i + 4] != 5) )
				break;
		}
		return i;
	}
	
	static int sleepOff(int st[], int N, int start_index) {
		int i;
		// Scans back from the last epoch for three non-wake epochs ending at i; if none is found,
		// start_index is returned.
		for (i = N - 1; i > start_index; i--) {
			if ((st[i] != 5) && (st[i - 1] != 5) && (st[i - 2] != 5))
				break;
		}
		return i;
	}
	
	/**
	 * 计算清醒的次数
	 * @param st
	 * @param start_index
	 * @param end_index
	 * @return
	 */
	static int wakeTimes(int st[], int start_index, int end_index) {
		int n = 0;
		// Counts wake-to-sleep transitions, so a run such as 5,5,2 counts as one awakening.
		for (int i = start_index; i < end_index - 1; i++) {
			if ((st[i] == 5) && (st[i + 1] != 5))
				n++;
		}
		return n;
	}
	
	/**
	 *
	 * @param start_index 开始查找的位置
	 * @param currentStage 当前的状态
	 * @param st 睡眠分期的值 1深睡 2轻睡 3浅睡 4快速眼动 5清醒
	 * @return 下一个连续保持10个时段的新状态的起点位置，没有则为0
	 */
	static int detectNextStage(int st[], int N, int start_index, int currentStage) {
		int count = 0;
		int findStage = 0;
		int newstart = 0;
		int stageTemp = currentStage;
		
		// Indexes below N - 1 are searched; others return the 0 sentinel.
		if (start_index < N - 1) {
			for (int i = start_index; i < N; i++) {
				// Going back to the current stage cancels any candidate stage.
				if (st[i] == currentStage) {
					count = 0;
					findStage = 0;
				}
				
				// A new value becomes the candidate and its count restarts.
				if (st[i] != stageTemp) {
					stageTemp = st[i];
					findStage = 1;
					count = 0;
				}
				
				if ((st[i] == stageTemp) && (findStage == 1)) {
					count++;
				}
				
				if (count >= 10) {
					// Returns the first of the ten equal epochs; e.g. from start 1 over 5,5,5 then
					// ten 2s, the count reaches 10 at index 12 and 3 is returned.
					newstart = i - 9;
					break;
				}
			}
			return newstart;
		} else
			return 0;
	}
	
	/**
	 * 显示进入某一种状态的时间
	 * @param index
	 * @param m
	 *
	 *  index *30 表示从记录开始到进入这种状态经过的秒数
	 */
	static void disp(int index, int m) {
		// index * 30 is seconds since the recording began, e.g. 120 gives 3600.
		switch (m) {
		case 1:
			System.out.println("经过了" + index * 30 + "秒，进入深度睡眠！！");
			break;
		case 2:
			System.out.println("经过了" + index * 30 + "秒，进入轻度睡眠！！");
			break;
		case 3:
			System.out.println("经过了" + index * 30 + "秒，进入浅度睡眠！！");
			break;
		case 4:
			System.out.println("经过了" + index * 30 + "秒，进入快速眼动期！！");
			break;
			
		case 5:
			System.out.println("经过了" + index * 30 + "秒，你清醒了一次！！");
			break;
		}
	}
	
	/**
	 * 
	 * @param st
	 * @param N
	 * @param start_index
	 * @param n
	 * @return 从start_index起状态一直保持为n的时段数
	 */
	static int stageLength(int st[], int N, int start_index, int n) {
		int time = 0;
		int i;
		// Stops at the first epoch that differs or at N, so a run ending the array counts to its
		// end.
		for (i = start_index; i < N; i++) {
			if (st[i] == n) {
				time++;
			} else
				break;
		}
		return time;
	}
	
	// 深睡阶段的评价，按持续的分钟数给出结果
	public static String eachStageAssess(int num) {
		// Integer halving, e.g. 41 epochs give 20 minutes, which falls in the 10–20 band.
		int total = num / 2; // 总深睡的分钟
		String result = null;
		System.out.println("深睡时间" + total + "分钟!!");
		if (total > 20) {
			System.out.println("优秀!!");
			result = "优秀";
		} else {
			if ((total <= 20) && (total > 10)){
				System.out.println("良好!!");
			result = "良好";
		}else {
			System.out.println("加油！！");
			result = "加油";
		}
		}
		return result;
	}
	
	
}
